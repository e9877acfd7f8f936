package asia.ruselle.vpn;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_brand = 0x7f040000;
        public static int v_clip = 0x7f040014;
        public static int v_gear = 0x7f040015;
        public static int v_key = 0x7f040016;
        public static int v_power = 0x7f040017;
        public static int v_repeat = 0x7f040018;
        public static int v_right = 0x7f040019;
    }

    public static final class plurals {
        private plurals() {}
        public static int inside_days = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int activate = 0x7f090000;
        public static int enter_code = 0x7f090009;
        public static int i_a1 = 0x7f09000a;
        public static int i_a1_free = 0x7f09000b;
        public static int i_a2 = 0x7f09000c;
        public static int i_a2_owner = 0x7f09000d;
        public static int i_a3 = 0x7f09000e;
        public static int i_a4 = 0x7f09000f;
        public static int i_a5 = 0x7f090010;
        public static int i_about = 0x7f090011;
        public static int i_access = 0x7f090012;
        public static int i_active = 0x7f090013;
        public static int i_android = 0x7f090014;
        public static int i_app = 0x7f090015;
        public static int i_ask = 0x7f090016;
        public static int i_auto = 0x7f090017;
        public static int i_back = 0x7f090018;
        public static int i_cancel = 0x7f090019;
        public static int i_conditions = 0x7f09001a;
        public static int i_confirm = 0x7f09001b;
        public static int i_contact = 0x7f09001c;
        public static int i_copied = 0x7f09001d;
        public static int i_copy = 0x7f09001e;
        public static int i_copy_link = 0x7f09001f;
        public static int i_d1 = 0x7f090020;
        public static int i_d2 = 0x7f090021;
        public static int i_d3 = 0x7f090022;
        public static int i_d4 = 0x7f090023;
        public static int i_denied = 0x7f090024;
        public static int i_device = 0x7f090025;
        public static int i_device_revoked = 0x7f090026;
        public static int i_enable = 0x7f090027;
        public static int i_ended = 0x7f090028;
        public static int i_faq = 0x7f090029;
        public static int i_help = 0x7f09002a;
        public static int i_identifier = 0x7f09002b;
        public static int i_language = 0x7f09002c;
        public static int i_language_scope = 0x7f09002d;
        public static int i_licenses = 0x7f09002e;
        public static int i_link_copied = 0x7f09002f;
        public static int i_model = 0x7f090030;
        public static int i_no_reminder = 0x7f090031;
        public static int i_not_open = 0x7f090032;
        public static int i_notifications = 0x7f090033;
        public static int i_off = 0x7f090034;
        public static int i_ok = 0x7f090035;
        public static int i_on = 0x7f090036;
        public static int i_p1 = 0x7f090037;
        public static int i_p2 = 0x7f090038;
        public static int i_p3 = 0x7f090039;
        public static int i_p4 = 0x7f09003a;
        public static int i_pending = 0x7f09003b;
        public static int i_permission_text = 0x7f09003c;
        public static int i_permission_title = 0x7f09003d;
        public static int i_policy = 0x7f09003e;
        public static int i_privacy = 0x7f09003f;
        public static int i_q1 = 0x7f090040;
        public static int i_q2 = 0x7f090041;
        public static int i_q3 = 0x7f090042;
        public static int i_q4 = 0x7f090043;
        public static int i_q5 = 0x7f090044;
        public static int i_remaining = 0x7f090045;
        public static int i_remind = 0x7f090046;
        public static int i_renew = 0x7f090047;
        public static int i_renewal = 0x7f090048;
        public static int i_request = 0x7f090049;
        public static int i_sending = 0x7f09004a;
        public static int i_sent = 0x7f09004b;
        public static int i_settings = 0x7f09004c;
        public static int i_status = 0x7f09004d;
        public static int i_subscription = 0x7f09004e;
        public static int i_support = 0x7f09004f;
        public static int i_system = 0x7f090050;
        public static int i_term = 0x7f090051;
        public static int i_trial = 0x7f090052;
        public static int i_trial_ended = 0x7f090053;
        public static int i_try_later = 0x7f090054;
        public static int i_unlimited = 0x7f090055;
        public static int i_unlink = 0x7f090056;
        public static int i_unlink_detail = 0x7f090057;
        public static int i_unlink_title = 0x7f090058;
        public static int i_until = 0x7f090059;
        public static int i_vpn_off = 0x7f09005a;
        public static int i_wait = 0x7f09005b;
        public static int paste = 0x7f09005c;
        public static int success = 0x7f09005e;
        public static int support = 0x7f09005f;
        public static int up_available = 0x7f090060;
        public static int up_check = 0x7f090061;
        public static int up_checking = 0x7f090062;
        public static int up_close = 0x7f090063;
        public static int up_current = 0x7f090064;
        public static int up_downloading = 0x7f090065;
        public static int up_failure = 0x7f090066;
        public static int up_install = 0x7f090067;
        public static int up_invalid = 0x7f090068;
        public static int up_later = 0x7f090069;
        public static int up_must = 0x7f09006a;
        public static int up_note = 0x7f09006b;
        public static int up_opening = 0x7f09006c;
        public static int up_permission = 0x7f09006d;
        public static int up_required = 0x7f09006e;
        public static int up_retry = 0x7f09006f;
        public static int up_size = 0x7f090070;
        public static int up_update = 0x7f090071;
        public static int up_verify = 0x7f090072;
        public static int welcome = 0x7f090073;
    }

    public static final class style {
        private style() {}
        public static int Ruselle = 0x7f0a0000;
        public static int RuselleBase = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}
        public static int update_files = 0x7f0c0000;
    }
}
