package velvirio.sc_network;

@SuppressWarnings("all")
public final class R {

    private R() { }

    public static final class string {
        private string() { }

        public static final int app_name = 2131558440;
    }
}
