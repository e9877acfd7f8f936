/*
 * Declares an empty public final class with no fields or methods.
 */
package asia.ruselle.vpn;

public final class Account$Info$$ExternalSyntheticBackport0 {
}
