package vn.lanriza.softether;

public final class R {

    public static final class drawable {
        public static int ic_notification = 2131165309;
    }

    public static final class string {
        public static int softether_authenticating = 2131623998;
        public static int softether_channel_description_error = 2131623999;
        public static int softether_channel_name_error = 2131624000;
        public static int softether_connected = 2131624001;
        public static int softether_connecting = 2131624002;
        public static int softether_disconnect = 2131624003;
        public static int softether_disconnected = 2131624004;
        public static int softether_disconnected_by_error = 2131624005;
        public static int softether_disconnecting = 2131624006;
        public static int softether_held_reconnect = 2131624007;
        public static int softether_held_text = 2131624008;
        public static int softether_held_title = 2131624009;
        public static int softether_held_turn_off = 2131624010;
        public static int softether_notification_disconnected_error = 2131624011;
        public static int softether_notification_title = 2131624012;
        public static int softether_notification_title_notconnect = 2131624013;
        public static int softether_protocol_handshake = 2131624014;
        public static int softether_session_setup = 2131624015;
        public static int softether_statusline_bytecount = 2131624016;
        public static int softether_tls_handshake = 2131624017;
        public static int softether_vpn_connection_status = 2131624018;
        public static int softether_vpn_service = 2131624019;
    }
}
