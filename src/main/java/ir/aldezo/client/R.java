package ir.aldezo.client;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int rotate_orbit = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static int gdp_amber = 2131099762;
        public static int gdp_bg = 2131099763;
        public static int gdp_border = 2131099764;
        public static int gdp_border_glow = 2131099765;
        public static int gdp_card_bottom = 2131099766;
        public static int gdp_card_top = 2131099767;
        public static int gdp_cyan = 2131099768;
        public static int gdp_green = 2131099769;
        public static int gdp_green_soft = 2131099770;
        public static int gdp_panel = 2131099771;
        public static int gdp_purple = 2131099772;
        public static int gdp_red = 2131099773;
        public static int gdp_red_dark = 2131099774;
        public static int gdp_red_glow = 2131099775;
        public static int gdp_subtext = 2131099776;
        public static int gdp_surface = 2131099777;
        public static int gdp_surface_2 = 2131099778;
        public static int gdp_text = 2131099779;
        public static int nav_tint = 2131100436;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bottom_nav = 2131230841;
        public static int bg_button_red = 2131230842;
        public static int bg_card = 2131230843;
        public static int bg_connection_orb_glow = 2131230844;
        public static int bg_connection_orb_ring = 2131230845;
        public static int bg_dot_red = 2131230846;
        public static int bg_home_hero = 2131230847;
        public static int bg_login = 2131230848;
        public static int bg_orb_core = 2131230849;
        public static int bg_orbit_dot_cyan = 2131230850;
        public static int bg_orbit_dot_purple = 2131230851;
        public static int bg_premium_card = 2131230852;
        public static int bg_screen = 2131230853;
        public static int bg_service_hero = 2131230854;
        public static int bg_stat_chip = 2131230855;
        public static int bg_status_chip = 2131230856;
        public static int aldezo_logo = 2131230968;
        public static int ic_nav_alerts = 2131230989;
        public static int ic_nav_home = 2131230990;
        public static int ic_nav_services = 2131230991;
        public static int ic_nav_settings = 2131230992;
        public static int ic_nav_support = 2131230993;
        public static int ic_stat_game = 2131231000;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutRow = 2131361806;
        public static int adBannerContainer = 2131361861;
        public static int alertsList = 2131361866;
        public static int appsBack = 2131361872;
        public static int appsList = 2131361873;
        public static int appsRefresh = 2131361874;
        public static int bottomNavigation = 2131361892;
        public static int buyServiceButton = 2131361895;
        public static int chooseConfigButton = 2131361907;
        public static int chooseServiceButton = 2131361908;
        public static int connectButton = 2131361918;
        public static int connectionOrb = 2131361919;
        public static int connectionOrbIcon = 2131361920;
        public static int connectionOrbitRing = 2131361921;
        public static int connectionSharingRow = 2131361922;
        public static int contactRow = 2131361923;
        public static int emailInput = 2131361968;
        public static int expiryValue = 2131362028;
        public static int forgotPasswordLink = 2131362046;
        public static int gamesBack = 2131362049;
        public static int gamesGrid = 2131362050;
        public static int gamesList = 2131362051;
        public static int headerStatus = 2131362060;
        public static int homeAnnouncement = 2131362065;
        public static int homeGreeting = 2131362067;
        public static int homeRouteInfo = 2131362068;
        public static int homeServiceCard = 2131362069;
        public static int homeTimeProgress = 2131362070;
        public static int homeTrafficStats = 2131362071;
        public static int homeUsageLabel = 2131362072;
        public static int homeUsageProgress = 2131362073;
        public static int languageRow = 2131362092;
        public static int languageValue = 2131362093;
        public static int loginButton = 2131362104;
        public static int logoutButton = 2131362105;
        public static int nav_alerts = 2131362167;
        public static int nav_home = 2131362168;
        public static int nav_services = 2131362169;
        public static int nav_settings = 2131362170;
        public static int nav_tickets = 2131362171;
        public static int newTicketButton = 2131362180;
        public static int notificationsSwitch = 2131362187;
        public static int ordersBack = 2131362205;
        public static int ordersDescription = 2131362206;
        public static int ordersList = 2131362207;
        public static int ordersRow = 2131362208;
        public static int ordersTitle = 2131362209;
        public static int passwordInput = 2131362218;
        public static int pingValue = 2131362225;
        public static int plansList = 2131362226;
        public static int privacyBack = 2131362231;
        public static int privacyRow = 2131362232;
        public static int privacyText = 2131362233;
        public static int privacyTitle = 2131362234;
        public static int registerBackButton = 2131362240;
        public static int registerButton = 2131362241;
        public static int registerCard = 2131362242;
        public static int registerConfirmField = 2131362243;
        public static int registerConfirmInput = 2131362244;
        public static int registerEmailField = 2131362245;
        public static int registerEmailInput = 2131362246;
        public static int registerLogo = 2131362247;
        public static int registerPasswordField = 2131362248;
        public static int registerPasswordInput = 2131362249;
        public static int registerProgressBar = 2131362250;
        public static int registerStatusText = 2131362251;
        public static int registerSubmitButton = 2131362252;
        public static int remainingValue = 2131362253;
        public static int routingRulesRow = 2131362261;
        public static int screenHost = 2131362269;
        public static int selectedServiceTitle = 2131362287;
        public static int serviceStatusBadge = 2131362289;
        public static int servicesList = 2131362290;
        public static int sharingAddress = 2131362291;
        public static int sharingBack = 2131362292;
        public static int sharingCopy = 2131362293;
        public static int sharingMode = 2131362294;
        public static int sharingModeInfo = 2131362295;
        public static int sharingStatus = 2131362296;
        public static int sharingSwitch = 2131362297;
        public static int storiesContainer = 2131362329;
        public static int supportText = 2131362333;
        public static int ticketsList = 2131362380;
        public static int timeRemainingValue = 2131362382;
        public static int viewAllGames = 2131362407;
        public static int welcomeBrand = 2131362415;
        public static int welcomeCounter = 2131362416;
        public static int welcomeDescription = 2131362417;
        public static int welcomeDots = 2131362418;
        public static int welcomeLogo = 2131362419;
        public static int welcomeNext = 2131362420;
        public static int welcomeRoot = 2131362421;
        public static int welcomeTitle = 2131362422;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131558428;
        public static int activity_register = 2131558429;
        public static int activity_shell = 2131558430;
        public static int activity_welcome = 2131558431;
        public static int screen_alerts = 2131558527;
        public static int screen_apps = 2131558528;
        public static int screen_games = 2131558529;
        public static int screen_home = 2131558530;
        public static int screen_orders = 2131558531;
        public static int screen_plans = 2131558532;
        public static int screen_privacy = 2131558533;
        public static int screen_services = 2131558534;
        public static int screen_settings = 2131558535;
        public static int screen_sharing = 2131558536;
        public static int screen_tickets = 2131558537;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131886107;
        public static int api_base_url = 2131886371;
        public static int active_service = 2131886108;
        public static int alerts = 2131886109;
        public static int app_name = 2131886111;
        public static int buy_service = 2131886119;
        public static int connect = 2131886150;
        public static int create_ticket = 2131886153;
        public static int default_route = 2131886154;
        public static int developer = 2131886156;
        public static int disconnect = 2131886157;
        public static int email = 2131886158;
        public static int forgot_password = 2131886217;
        public static int games = 2131886218;
        public static int home = 2131886220;
        public static int language = 2131886223;
        public static int locked_rule = 2131886224;
        public static int login = 2131886225;
        public static int login_failed = 2131886372;
        public static int login_required = 2131886373;
        public static int logout = 2131886374;
        public static int message = 2131886264;
        public static int next = 2131886327;
        public static int no_account = 2131886328;
        public static int no_services = 2131886330;
        public static int notifications = 2131886331;
        public static int password = 2131886332;
        public static int register_back_login = 2131886338;
        public static int register_card_subtitle = 2131886339;
        public static int register_card_title = 2131886340;
        public static int register_confirm_hint = 2131886341;
        public static int register_headline = 2131886342;
        public static int register_password_hint = 2131886343;
        public static int register_security_note = 2131886344;
        public static int register_submit = 2131886345;
        public static int register_subtitle = 2131886346;
        public static int routing_rules = 2131886347;
        public static int send = 2131886353;
        public static int services = 2131886354;
        public static int settings = 2131886355;
        public static int sharing = 2131886375;
        public static int start = 2131886358;
        public static int stories = 2131886360;
        public static int subject = 2131886361;
        public static int support = 2131886362;
        public static int tapsell_app_key = 2131886376;
        public static int tapsell_banner_zone = 2131886377;
        public static int tickets = 2131886367;
        public static int unknown_usage = 2131886369;
        public static int welcome = 2131886370;

        private string() {
        }
    }

    public static final class style {
        public static int GDPText = 2131951938;
        public static int Theme_AldeZo = 2131952205;
        public static int Widget_AldeZo_Button = 2131952483;
        public static int Widget_AldeZo_TextInputLayout = 2131952484;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082688;

        private xml() {
        }
    }
}
