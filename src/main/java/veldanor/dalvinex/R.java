package veldanor.dalvinex;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int webv = 0x7f0800d1;
    }

    public static final class layout {
        private layout() {}

        public static final int auth_dialog = 0x7f0b001c;
    }
}
