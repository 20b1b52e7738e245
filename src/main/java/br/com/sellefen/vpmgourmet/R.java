package br.com.sellefen.vpmgourmet;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492892;
    }

    public static final class style {
        private style() {}
        public static int Theme_VPMGourmet = 2131558671;
    }
}
