package com.landavex.SonarMarkets;

public final class R {

    public static final class anim {

        public static final int fade_in = 0x7f010000;

        public static final int fade_out = 0x7f010001;

        public static final int push_left_in = 0x7f010002;

        public static final int push_left_in_fade = 0x7f010003;

        public static final int push_left_out = 0x7f010004;

        public static final int push_right_in = 0x7f010005;

        public static final int push_right_out = 0x7f010006;

    }

    public static final class attr {

        public static final int buttonSize = 0x7f020000;

        public static final int circleCrop = 0x7f020001;

        public static final int colorScheme = 0x7f020002;

        public static final int font = 0x7f020003;

        public static final int fontProviderAuthority = 0x7f020004;

        public static final int fontProviderCerts = 0x7f020005;

        public static final int fontProviderFetchStrategy = 0x7f020006;

        public static final int fontProviderFetchTimeout = 0x7f020007;

        public static final int fontProviderPackage = 0x7f020008;

        public static final int fontProviderQuery = 0x7f020009;

        public static final int fontStyle = 0x7f02000a;

        public static final int fontWeight = 0x7f02000b;

        public static final int imageAspectRatio = 0x7f02000c;

        public static final int imageAspectRatioAdjust = 0x7f02000d;

        public static final int scopeUris = 0x7f02000e;

    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 0x7f030000;

    }

    public static final class color {

        public static final int common_google_signin_btn_text_dark = 0x7f040000;

        public static final int common_google_signin_btn_text_dark_default = 0x7f040001;

        public static final int common_google_signin_btn_text_dark_disabled = 0x7f040002;

        public static final int common_google_signin_btn_text_dark_focused = 0x7f040003;

        public static final int common_google_signin_btn_text_dark_pressed = 0x7f040004;

        public static final int common_google_signin_btn_text_light = 0x7f040005;

        public static final int common_google_signin_btn_text_light_default = 0x7f040006;

        public static final int common_google_signin_btn_text_light_disabled = 0x7f040007;

        public static final int common_google_signin_btn_text_light_focused = 0x7f040008;

        public static final int common_google_signin_btn_text_light_pressed = 0x7f040009;

        public static final int common_google_signin_btn_tint = 0x7f04000a;

        public static final int notification_action_color_filter = 0x7f04000b;

        public static final int notification_icon_bg_color = 0x7f04000c;

        public static final int notification_material_background_media_default_color = 0x7f04000d;

        public static final int primary_text_default_material_dark = 0x7f04000e;

        public static final int ripple_material_light = 0x7f04000f;

        public static final int secondary_text_default_material_dark = 0x7f040010;

        public static final int secondary_text_default_material_light = 0x7f040011;

        public static final int table_header_color_gray = 0x7f040012;

        public static final int table_header_color_white = 0x7f040013;

    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 0x7f050000;

        public static final int compat_button_inset_vertical_material = 0x7f050001;

        public static final int compat_button_padding_horizontal_material = 0x7f050002;

        public static final int compat_button_padding_vertical_material = 0x7f050003;

        public static final int compat_control_corner_material = 0x7f050004;

        public static final int notification_action_icon_size = 0x7f050005;

        public static final int notification_action_text_size = 0x7f050006;

        public static final int notification_big_circle_margin = 0x7f050007;

        public static final int notification_content_margin_start = 0x7f050008;

        public static final int notification_large_icon_height = 0x7f050009;

        public static final int notification_large_icon_width = 0x7f05000a;

        public static final int notification_main_column_padding_top = 0x7f05000b;

        public static final int notification_media_narrow_margin = 0x7f05000c;

        public static final int notification_right_icon_size = 0x7f05000d;

        public static final int notification_right_side_padding_top = 0x7f05000e;

        public static final int notification_small_icon_background_padding = 0x7f05000f;

        public static final int notification_small_icon_size_as_large = 0x7f050010;

        public static final int notification_subtext_size = 0x7f050011;

        public static final int notification_top_pad = 0x7f050012;

        public static final int notification_top_pad_large_text = 0x7f050013;

    }

    public static final class drawable {

        public static final int account_selector = 0x7f060000;

        public static final int back_button = 0x7f060001;

        public static final int back_login = 0x7f060002;

        public static final int back_square_activopro = 0x7f060003;

        public static final int back_square_activotrade = 0x7f060004;

        public static final int back_square_anax = 0x7f060005;

        public static final int back_square_ayondo = 0x7f060006;

        public static final int back_square_ayondopro = 0x7f060007;

        public static final int back_square_cfdscom = 0x7f060008;

        public static final int back_square_deltaindex = 0x7f060009;

        public static final int back_square_gekko = 0x7f06000a;

        public static final int back_square_intent = 0x7f06000b;

        public static final int back_square_kgi = 0x7f06000c;

        public static final int back_square_shortspreads = 0x7f06000d;

        public static final int back_square_sonar = 0x7f06000e;

        public static final int back_square_spreadmarket = 0x7f06000f;

        public static final int back_square_tradecantab = 0x7f060010;

        public static final int back_square_yourtradingbroker = 0x7f060011;

        public static final int background_round_black = 0x7f060012;

        public static final int background_round_dark_gray = 0x7f060013;

        public static final int background_round_gray = 0x7f060014;

        public static final int background_round_green = 0x7f060015;

        public static final int background_round_red = 0x7f060016;

        public static final int background_round_semi_tr = 0x7f060017;

        public static final int background_round_white = 0x7f060018;

        public static final int background_round_white5 = 0x7f060019;

        public static final int background_round_yellow = 0x7f06001a;

        public static final int backrepeat = 0x7f06001b;

        public static final int backrepeat_ayondo_blue = 0x7f06001c;

        public static final int backrepeat_ayondo_grey = 0x7f06001d;

        public static final int bg_app_blue = 0x7f06001e;

        public static final int bg_app_midgrey = 0x7f06001f;

        public static final int black_edit = 0x7f060020;

        public static final int box = 0x7f060021;

        public static final int boxcheck = 0x7f060022;

        public static final int button_activopro = 0x7f060023;

        public static final int button_activotrade = 0x7f060024;

        public static final int button_anax = 0x7f060025;

        public static final int button_ayondo = 0x7f060026;

        public static final int button_ayondopro = 0x7f060027;

        public static final int button_black = 0x7f060028;

        public static final int button_black2 = 0x7f060029;

        public static final int button_blue = 0x7f06002a;

        public static final int button_bluel = 0x7f06002b;

        public static final int button_cfdscom = 0x7f06002c;

        public static final int button_deltaindex = 0x7f06002d;

        public static final int button_gold = 0x7f06002e;

        public static final int button_gray = 0x7f06002f;

        public static final int button_gray_dark = 0x7f060030;

        public static final int button_intent = 0x7f060031;

        public static final int button_kgi = 0x7f060032;

        public static final int button_nav = 0x7f060033;

        public static final int button_order_type = 0x7f060034;

        public static final int button_red = 0x7f060035;

        public static final int button_sellbuy = 0x7f060036;

        public static final int button_shortspreads = 0x7f060037;

        public static final int button_sonar = 0x7f060038;

        public static final int button_spreadmarket = 0x7f060039;

        public static final int button_tradecantab = 0x7f06003a;

        public static final int button_transparent = 0x7f06003b;

        public static final int button_yourtradingbroker = 0x7f06003c;

        public static final int cell_gray_background = 0x7f06003d;

        public static final int cell_white_background = 0x7f06003e;

        public static final int cell_white_background_mf = 0x7f06003f;

        public static final int chart_background = 0x7f060040;

        public static final int chart_button = 0x7f060041;

        public static final int chart_pic = 0x7f060042;

        public static final int checkboxselector = 0x7f060043;

        public static final int checkcircle_selector = 0x7f060044;

        public static final int checkmark = 0x7f060045;

        public static final int circle = 0x7f060046;

        public static final int circle_check = 0x7f060047;

        public static final int common_full_open_on_phone = 0x7f060048;

        public static final int common_google_signin_btn_icon_dark = 0x7f060049;

        public static final int common_google_signin_btn_icon_dark_focused = 0x7f06004a;

        public static final int common_google_signin_btn_icon_dark_normal = 0x7f06004b;

        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f06004c;

        public static final int common_google_signin_btn_icon_disabled = 0x7f06004d;

        public static final int common_google_signin_btn_icon_light = 0x7f06004e;

        public static final int common_google_signin_btn_icon_light_focused = 0x7f06004f;

        public static final int common_google_signin_btn_icon_light_normal = 0x7f060050;

        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f060051;

        public static final int common_google_signin_btn_text_dark = 0x7f060052;

        public static final int common_google_signin_btn_text_dark_focused = 0x7f060053;

        public static final int common_google_signin_btn_text_dark_normal = 0x7f060054;

        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f060055;

        public static final int common_google_signin_btn_text_disabled = 0x7f060056;

        public static final int common_google_signin_btn_text_light = 0x7f060057;

        public static final int common_google_signin_btn_text_light_focused = 0x7f060058;

        public static final int common_google_signin_btn_text_light_normal = 0x7f060059;

        public static final int common_google_signin_btn_text_light_normal_background = 0x7f06005a;

        public static final int disclosure = 0x7f06005b;

        public static final int dot = 0x7f06005c;

        public static final int down = 0x7f06005d;

        public static final int googleg_disabled_color_18 = 0x7f06005e;

        public static final int googleg_standard_color_18 = 0x7f06005f;

        public static final int i_dark = 0x7f060060;

        public static final int i_dark_selected = 0x7f060061;

        public static final int i_light = 0x7f060062;

        public static final int i_light_selected = 0x7f060063;

        public static final int i_ssr = 0x7f060064;

        public static final int i_ssr_selected = 0x7f060065;

        public static final int icon_activopro = 0x7f060066;

        public static final int icon_activotrade = 0x7f060067;

        public static final int icon_anax = 0x7f060068;

        public static final int icon_ayondo = 0x7f060069;

        public static final int icon_ayondopro = 0x7f06006a;

        public static final int icon_cfdscom = 0x7f06006b;

        public static final int icon_cm = 0x7f06006c;

        public static final int icon_deltaindex = 0x7f06006d;

        public static final int icon_gekko = 0x7f06006e;

        public static final int icon_intent = 0x7f06006f;

        public static final int icon_kgi = 0x7f060070;

        public static final int icon_shortspreads = 0x7f060071;

        public static final int icon_sonar = 0x7f060072;

        public static final int icon_spreadmarket = 0x7f060073;

        public static final int icon_tradecantab = 0x7f060074;

        public static final int icon_tradingbroker = 0x7f060075;

        public static final int infobuttondark = 0x7f060076;

        public static final int infobuttonssr = 0x7f060077;

        public static final int infobuttonwhite = 0x7f060078;

        public static final int layout_bg = 0x7f060079;

        public static final int laysemitransparentwithborders = 0x7f06007a;

        public static final int leverage_bar = 0x7f06007b;

        public static final int leverage_thumb = 0x7f06007c;

        public static final int list_item = 0x7f06007d;

        public static final int loading1 = 0x7f06007e;

        public static final int loading10 = 0x7f06007f;

        public static final int loading2 = 0x7f060080;

        public static final int loading3 = 0x7f060081;

        public static final int loading4 = 0x7f060082;

        public static final int loading5 = 0x7f060083;

        public static final int loading6 = 0x7f060084;

        public static final int loading7 = 0x7f060085;

        public static final int loading8 = 0x7f060086;

        public static final int loading9 = 0x7f060087;

        public static final int login_bot = 0x7f060088;

        public static final int login_bot_blank = 0x7f060089;

        public static final int login_bot_cm = 0x7f06008a;

        public static final int login_bot_gekko = 0x7f06008b;

        public static final int login_bot_kgi = 0x7f06008c;

        public static final int login_bot_tradehub = 0x7f06008d;

        public static final int login_gekko = 0x7f06008e;

        public static final int login_mid = 0x7f06008f;

        public static final int login_top = 0x7f060090;

        public static final int login_top_activopro = 0x7f060091;

        public static final int login_top_activotrade = 0x7f060092;

        public static final int login_top_ayondo = 0x7f060093;

        public static final int login_top_ayondopro = 0x7f060094;

        public static final int login_top_blank = 0x7f060095;

        public static final int login_top_cfdscom = 0x7f060096;

        public static final int login_top_cm = 0x7f060097;

        public static final int login_top_intent = 0x7f060098;

        public static final int login_top_kgi = 0x7f060099;

        public static final int login_top_sonar = 0x7f06009a;

        public static final int login_top_spreadmarket = 0x7f06009b;

        public static final int login_top_tradecantab = 0x7f06009c;

        public static final int login_top_tradehub = 0x7f06009d;

        public static final int login_top_yourtradingbroker = 0x7f06009e;

        public static final int navigation_bar_background = 0x7f06009f;

        public static final int notification_action_background = 0x7f0600a0;

        public static final int notification_bg = 0x7f0600a1;

        public static final int notification_bg_low = 0x7f0600a2;

        public static final int notification_bg_low_normal = 0x7f0600a3;

        public static final int notification_bg_low_pressed = 0x7f0600a4;

        public static final int notification_bg_normal = 0x7f0600a5;

        public static final int notification_bg_normal_pressed = 0x7f0600a6;

        public static final int notification_icon_background = 0x7f0600a7;

        public static final int notification_template_icon_bg = 0x7f0600a8;

        public static final int notification_template_icon_low_bg = 0x7f0600a9;

        public static final int notification_tile_bg = 0x7f0600aa;

        public static final int notify_panel_notification_icon_bg = 0x7f0600ab;

        public static final int oco_bottom = 0x7f0600ac;

        public static final int oco_top = 0x7f0600ad;

        public static final int rborder_dark = 0x7f0600ae;

        public static final int rborder_top = 0x7f0600af;

        public static final int search40 = 0x7f0600b0;

        public static final int section_header_background = 0x7f0600b1;

        public static final int stop_g = 0x7f0600b2;

        public static final int stop_n = 0x7f0600b3;

        public static final int tabs_account60 = 0x7f0600b4;

        public static final int tabs_account60sel = 0x7f0600b5;

        public static final int tabs_account_dollar60 = 0x7f0600b6;

        public static final int tabs_account_dollar60sel = 0x7f0600b7;

        public static final int tabs_account_euro60 = 0x7f0600b8;

        public static final int tabs_account_euro60sel = 0x7f0600b9;

        public static final int tabs_account_gbp60 = 0x7f0600ba;

        public static final int tabs_account_gbp60sel = 0x7f0600bb;

        public static final int tabs_account_selector = 0x7f0600bc;

        public static final int tabs_account_selector_eur = 0x7f0600bd;

        public static final int tabs_account_selector_gbp = 0x7f0600be;

        public static final int tabs_account_selector_usd = 0x7f0600bf;

        public static final int tabs_background = 0x7f0600c0;

        public static final int tabs_backgroundselector = 0x7f0600c1;

        public static final int tabs_highlight = 0x7f0600c2;

        public static final int tabs_orders60 = 0x7f0600c3;

        public static final int tabs_orders60sel = 0x7f0600c4;

        public static final int tabs_orders_selector = 0x7f0600c5;

        public static final int tabs_positions60 = 0x7f0600c6;

        public static final int tabs_positions60sel = 0x7f0600c7;

        public static final int tabs_positions_selector = 0x7f0600c8;

        public static final int tabs_products60 = 0x7f0600c9;

        public static final int tabs_products60sel = 0x7f0600ca;

        public static final int tabs_products_selector = 0x7f0600cb;

        public static final int tabs_watchlists60 = 0x7f0600cc;

        public static final int tabs_watchlists60sel = 0x7f0600cd;

        public static final int tabs_watchlists_selector = 0x7f0600ce;

        public static final int thumb = 0x7f0600cf;

        public static final int thumb_selected = 0x7f0600d0;

        public static final int tradehub = 0x7f0600d1;

        public static final int tradehub_bot = 0x7f0600d2;

        public static final int tradehub_gek = 0x7f0600d3;

        public static final int tradehub_gek2 = 0x7f0600d4;

        public static final int tradehub_gekko_img = 0x7f0600d5;

        public static final int tradehub_mid = 0x7f0600d6;

        public static final int tradehub_top = 0x7f0600d7;

        public static final int tradehub_top2 = 0x7f0600d8;

        public static final int up = 0x7f0600d9;

        public static final int wheel_bg = 0x7f0600da;

        public static final int wheel_val = 0x7f0600db;

    }

    public static final class id {

        public static final int accBalanceText = 0x7f070000;

        public static final int accountAccountValue = 0x7f070001;

        public static final int accountAccountValueInfoButton = 0x7f070002;

        public static final int accountAvt = 0x7f070003;

        public static final int accountAvtInfoButton = 0x7f070004;

        public static final int accountAvtLabel = 0x7f070005;

        public static final int accountCFDRow = 0x7f070006;

        public static final int accountCFDText = 0x7f070007;

        public static final int accountCashBalanceInfoButton = 0x7f070008;

        public static final int accountCashBalanceLabel = 0x7f070009;

        public static final int accountCashBalanceValue = 0x7f07000a;

        public static final int accountHistoryCellView = 0x7f07000b;

        public static final int accountHistoryDateFrom = 0x7f07000c;

        public static final int accountHistoryDateFromText = 0x7f07000d;

        public static final int accountHistoryDateTo = 0x7f07000e;

        public static final int accountHistoryDateToText = 0x7f07000f;

        public static final int accountHistoryOrderCheckBox = 0x7f070010;

        public static final int accountHistoryTradeCheckBox = 0x7f070011;

        public static final int accountHistoryTransactionCheckBox = 0x7f070012;

        public static final int accountImr = 0x7f070013;

        public static final int accountImrInfoButton = 0x7f070014;

        public static final int accountImrLabel = 0x7f070015;

        public static final int accountLiquidity = 0x7f070016;

        public static final int accountLiquidityInfoButton = 0x7f070017;

        public static final int accountMarginAvailable = 0x7f070018;

        public static final int accountMarginAvailableInfoButton = 0x7f070019;

        public static final int accountMarginUsed = 0x7f07001a;

        public static final int accountMarginUsedInfoButton = 0x7f07001b;

        public static final int accountMarginUsedLabel = 0x7f07001c;

        public static final int accountOpenPL = 0x7f07001d;

        public static final int accountOpenPLInfoButton = 0x7f07001e;

        public static final int accountSelector = 0x7f07001f;

        public static final int accountSpreadBettingRow = 0x7f070020;

        public static final int accountSpreadBettingText = 0x7f070021;

        public static final int accountSummaryCashBalance = 0x7f070022;

        public static final int accountSummaryCashBalanceLabel = 0x7f070023;

        public static final int accountSummaryLiquidity = 0x7f070024;

        public static final int accountSummaryMarginAvailable = 0x7f070025;

        public static final int accountSummaryOpenPL = 0x7f070026;

        public static final int accountSummaryOpenPLLabel = 0x7f070027;

        public static final int accountTypeHeaderLabel = 0x7f070028;

        public static final int action0 = 0x7f070029;

        public static final int action_container = 0x7f07002a;

        public static final int action_divider = 0x7f07002b;

        public static final int action_image = 0x7f07002c;

        public static final int action_text = 0x7f07002d;

        public static final int actions = 0x7f07002e;

        public static final int addProductAddButton = 0x7f07002f;

        public static final int addProductCancelButton = 0x7f070030;

        public static final int addProductName = 0x7f070031;

        public static final int addProductView = 0x7f070032;

        public static final int adjust_height = 0x7f070033;

        public static final int adjust_width = 0x7f070034;

        public static final int aggUnits = 0x7f070035;

        public static final int amountDownButton = 0x7f070036;

        public static final int amountEditText = 0x7f070037;

        public static final int amountIB = 0x7f070038;

        public static final int amountLabel = 0x7f070039;

        public static final int amountUpButton = 0x7f07003a;

        public static final int ampm = 0x7f07003b;

        public static final int ascDescGroup = 0x7f07003c;

        public static final int ascendingButton = 0x7f07003d;

        public static final int askChartRow = 0x7f07003e;

        public static final int askCheckMark = 0x7f07003f;

        public static final int assetType = 0x7f070040;

        public static final int assetTypeIB2 = 0x7f070041;

        public static final int async = 0x7f070042;

        public static final int auto = 0x7f070043;

        public static final int availableIB = 0x7f070044;

        public static final int availableIB2 = 0x7f070045;

        public static final int availableLabel = 0x7f070046;

        public static final int availableText = 0x7f070047;

        public static final int aypmLL = 0x7f070048;

        public static final int bankHead = 0x7f070049;

        public static final int baseLeverage = 0x7f07004a;

        public static final int baseLeverageIB = 0x7f07004b;

        public static final int baseLeverageIB2 = 0x7f07004c;

        public static final int baseLeverageLabel = 0x7f07004d;

        public static final int baseLeverageView = 0x7f07004e;

        public static final int bidChartRow = 0x7f07004f;

        public static final int bidCheckMark = 0x7f070050;

        public static final int blocking = 0x7f070051;

        public static final int btnAccount = 0x7f070052;

        public static final int btnOrders = 0x7f070053;

        public static final int btnPositions = 0x7f070054;

        public static final int btnSearch = 0x7f070055;

        public static final int btnWatchlists = 0x7f070056;

        public static final int buySelllabel = 0x7f070057;

        public static final int cancelButton = 0x7f070058;

        public static final int cancel_action = 0x7f070059;

        public static final int candlestickChartRow = 0x7f07005a;

        public static final int candlestickCheckMark = 0x7f07005b;

        public static final int cardLL = 0x7f07005c;

        public static final int cardRB = 0x7f07005d;

        public static final int categoriesListView = 0x7f07005e;

        public static final int categoryRow = 0x7f07005f;

        public static final int categoryRowLabel = 0x7f070060;

        public static final int categoryTitle = 0x7f070061;

        public static final int ccardsLL = 0x7f070062;

        public static final int chartButton = 0x7f070063;

        public static final int chartImageView = 0x7f070064;

        public static final int checkmarkView = 0x7f070065;

        public static final int chronometer = 0x7f070066;

        public static final int closeButton = 0x7f070067;

        public static final int closeButton2 = 0x7f070068;

        public static final int closePositionButton = 0x7f070069;

        public static final int cnmvCopyEditText = 0x7f07006a;

        public static final int cnmvEditText = 0x7f07006b;

        public static final int cnmv_str_0 = 0x7f07006c;

        public static final int cnmv_str_1 = 0x7f07006d;

        public static final int cnmv_str_2 = 0x7f07006e;

        public static final int cnmv_str_3 = 0x7f07006f;

        public static final int cnmv_str_4 = 0x7f070070;

        public static final int cnmv_str_5 = 0x7f070071;

        public static final int cnmv_str_6 = 0x7f070072;

        public static final int commerzbank = 0x7f070073;

        public static final int confirmBar = 0x7f070074;

        public static final int confirmButton = 0x7f070075;

        public static final int continueButton = 0x7f070076;

        public static final int contractSize = 0x7f070077;

        public static final int contractSizeIB = 0x7f070078;

        public static final int contractSizeIB2 = 0x7f070079;

        public static final int contractSizeLabel = 0x7f07007a;

        public static final int contractSizeView = 0x7f07007b;

        public static final int copyrightLabel = 0x7f07007c;

        public static final int dark = 0x7f07007d;

        public static final int dateTimeCancel = 0x7f07007e;

        public static final int dateTimeConfirm = 0x7f07007f;

        public static final int dateTimeDialogTitle = 0x7f070080;

        public static final int day = 0x7f070081;

        public static final int dcardsLL = 0x7f070082;

        public static final int dealTicketBuyFB = 0x7f070083;

        public static final int dealTicketBuyText = 0x7f070084;

        public static final int dealTicketBuyView = 0x7f070085;

        public static final int dealTicketCancelOrder = 0x7f070086;

        public static final int dealTicketCancelOrderLL = 0x7f070087;

        public static final int dealTicketEntryPriceDown = 0x7f070088;

        public static final int dealTicketEntryPriceEditText = 0x7f070089;

        public static final int dealTicketEntryPriceUp = 0x7f07008a;

        public static final int dealTicketEntryPriceView = 0x7f07008b;

        public static final int dealTicketForceOpen = 0x7f07008c;

        public static final int dealTicketForceOpenLabel = 0x7f07008d;

        public static final int dealTicketMarginUsed = 0x7f07008e;

        public static final int dealTicketMinDistanceLabel = 0x7f07008f;

        public static final int dealTicketMinDistanceText = 0x7f070090;

        public static final int dealTicketOrderTypeText = 0x7f070091;

        public static final int dealTicketOrderTypeView = 0x7f070092;

        public static final int dealTicketPlaceOrderText = 0x7f070093;

        public static final int dealTicketPlaceTradeText = 0x7f070094;

        public static final int dealTicketProductName = 0x7f070095;

        public static final int dealTicketScrollView = 0x7f070096;

        public static final int dealTicketSellFB = 0x7f070097;

        public static final int dealTicketSellText = 0x7f070098;

        public static final int dealTicketSellView = 0x7f070099;

        public static final int dealTicketStopLossDown = 0x7f07009a;

        public static final int dealTicketStopLossEditText = 0x7f07009b;

        public static final int dealTicketStopLossUp = 0x7f07009c;

        public static final int dealTicketTakeProfitDown = 0x7f07009d;

        public static final int dealTicketTakeProfitEditText = 0x7f07009e;

        public static final int dealTicketTakeProfitUp = 0x7f07009f;

        public static final int dealTicketTradeSizeDown = 0x7f0700a0;

        public static final int dealTicketTradeSizeEditText = 0x7f0700a1;

        public static final int dealTicketTradeSizeTextView = 0x7f0700a2;

        public static final int dealTicketTradeSizeUp = 0x7f0700a3;

        public static final int dealTicketTradeValueTextView = 0x7f0700a4;

        public static final int depositButton = 0x7f0700a5;

        public static final int depositedIB = 0x7f0700a6;

        public static final int depositedLabel = 0x7f0700a7;

        public static final int depositedText = 0x7f0700a8;

        public static final int depositsCardCellView = 0x7f0700a9;

        public static final int depositsHeader = 0x7f0700aa;

        public static final int depositsWireCellView = 0x7f0700ab;

        public static final int descendingButton = 0x7f0700ac;

        public static final int detailLabel = 0x7f0700ad;

        public static final int detailValue = 0x7f0700ae;

        public static final int detailsLL = 0x7f0700af;

        public static final int discArrowView = 0x7f0700b0;

        public static final int dtLeverageLabel = 0x7f0700b1;

        public static final int dtLeverageValue = 0x7f0700b2;

        public static final int dtStopNG = 0x7f0700b3;

        public static final int dtleverageBarView = 0x7f0700b4;

        public static final int dtleverageLeftView = 0x7f0700b5;

        public static final int dtleverageMaxTextView = 0x7f0700b6;

        public static final int dtleverageMinTextView = 0x7f0700b7;

        public static final int dtleverageRightView = 0x7f0700b8;

        public static final int dtleverageSeekBar = 0x7f0700b9;

        public static final int dtleverageTextView = 0x7f0700ba;

        public static final int dwireRG = 0x7f0700bb;

        public static final int effectiveDate = 0x7f0700bc;

        public static final int end_padder = 0x7f0700bd;

        public static final int entitlement = 0x7f0700be;

        public static final int entitlementIB = 0x7f0700bf;

        public static final int entitlementLabel = 0x7f0700c0;

        public static final int entitlementView = 0x7f0700c1;

        public static final int entitlmentIB2 = 0x7f0700c2;

        public static final int entryPrice = 0x7f0700c3;

        public static final int entryPriceLabel = 0x7f0700c4;

        public static final int entryPriceText = 0x7f0700c5;

        public static final int entryPriceValue = 0x7f0700c6;

        public static final int execPriceText = 0x7f0700c7;

        public static final int execTime = 0x7f0700c8;

        public static final int financingText = 0x7f0700c9;

        public static final int financingValue = 0x7f0700ca;

        public static final int flOrigLine = 0x7f0700cb;

        public static final int flOrigText = 0x7f0700cc;

        public static final int flOrigView = 0x7f0700cd;

        public static final int forceOpenCheckBox = 0x7f0700ce;

        public static final int forceOpenIB = 0x7f0700cf;

        public static final int forceOpenLinearLayout = 0x7f0700d0;

        public static final int forceOpenTextLinearLayout = 0x7f0700d1;

        public static final int forever = 0x7f0700d2;

        public static final int fromAccountLabel = 0x7f0700d3;

        public static final int fromAccountText = 0x7f0700d4;

        public static final int gekkoLink = 0x7f0700d5;

        public static final int gekkoLinkText = 0x7f0700d6;

        public static final int gekkoLinkUrl = 0x7f0700d7;

        public static final int getHistoryButton = 0x7f0700d8;

        public static final int getMoreRecordsButton = 0x7f0700d9;

        public static final int getNext = 0x7f0700da;

        public static final int gsmSize = 0x7f0700db;

        public static final int gsmsIB = 0x7f0700dc;

        public static final int gsmsIB2 = 0x7f0700dd;

        public static final int gsmsLabel = 0x7f0700de;

        public static final int gsmsLine = 0x7f0700df;

        public static final int gsmsRow = 0x7f0700e0;

        public static final int gsmsView = 0x7f0700e1;

        public static final int historyListView = 0x7f0700e2;

        public static final int historyNavBar = 0x7f0700e3;

        public static final int hour = 0x7f0700e4;

        public static final int icon = 0x7f0700e5;

        public static final int icon_group = 0x7f0700e6;

        public static final int icon_only = 0x7f0700e7;

        public static final int idLabelTextView = 0x7f0700e8;

        public static final int idTextView = 0x7f0700e9;

        public static final int info = 0x7f0700ea;

        public static final int infoCloseButton = 0x7f0700eb;

        public static final int infoText = 0x7f0700ec;

        public static final int infoTitle = 0x7f0700ed;

        public static final int instrEditText = 0x7f0700ee;

        public static final int instrIB = 0x7f0700ef;

        public static final int instrLabel = 0x7f0700f0;

        public static final int investmentIB = 0x7f0700f1;

        public static final int investmentLabel = 0x7f0700f2;

        public static final int investmentText = 0x7f0700f3;

        public static final int italic = 0x7f0700f4;

        public static final int kidIB = 0x7f0700f5;

        public static final int kidIB2 = 0x7f0700f6;

        public static final int kidLLView = 0x7f0700f7;

        public static final int kidLabelText = 0x7f0700f8;

        public static final int kidText = 0x7f0700f9;

        public static final int lastDealing = 0x7f0700fa;

        public static final int lastDealingIB = 0x7f0700fb;

        public static final int lastDealingIB2 = 0x7f0700fc;

        public static final int lastDealingLabel = 0x7f0700fd;

        public static final int leftBar = 0x7f0700fe;

        public static final int leverage = 0x7f0700ff;

        public static final int leverageBuffer = 0x7f070100;

        public static final int leverageBufferIB = 0x7f070101;

        public static final int leverageBufferIB2 = 0x7f070102;

        public static final int leverageBufferLabel = 0x7f070103;

        public static final int leverageBufferView = 0x7f070104;

        public static final int leverageIB = 0x7f070105;

        public static final int leverageText = 0x7f070106;

        public static final int leverageValue = 0x7f070107;

        public static final int light = 0x7f070108;

        public static final int limitEditText = 0x7f070109;

        public static final int limitIB = 0x7f07010a;

        public static final int limitLabel = 0x7f07010b;

        public static final int line1 = 0x7f07010c;

        public static final int line3 = 0x7f07010d;

        public static final int lineChartCheckMark = 0x7f07010e;

        public static final int lineChartRow = 0x7f07010f;

        public static final int listView = 0x7f070110;

        public static final int listingChange = 0x7f070111;

        public static final int listingChangeP = 0x7f070112;

        public static final int listingDeleteButton = 0x7f070113;

        public static final int listingDeleteButtonMF = 0x7f070114;

        public static final int listingHeader = 0x7f070115;

        public static final int listingHigh = 0x7f070116;

        public static final int listingLow = 0x7f070117;

        public static final int listingMarketStatus = 0x7f070118;

        public static final int listingMarketStatus2 = 0x7f070119;

        public static final int listingMarketStatusCircle = 0x7f07011a;

        public static final int listingMarketStatusCircle2 = 0x7f07011b;

        public static final int listingName = 0x7f07011c;

        public static final int listingName2 = 0x7f07011d;

        public static final int listingRow = 0x7f07011e;

        public static final int listingRowSellBuy = 0x7f07011f;

        public static final int listingTitle = 0x7f070120;

        public static final int listingWLButton = 0x7f070121;

        public static final int listingsButton3 = 0x7f070122;

        public static final int listingsButton4 = 0x7f070123;

        public static final int listingsBuyButton = 0x7f070124;

        public static final int listingsBuyButtonText = 0x7f070125;

        public static final int listingsFirstLine = 0x7f070126;

        public static final int listingsHeader = 0x7f070127;

        public static final int listingsSecondLine = 0x7f070128;

        public static final int listingsSellButton = 0x7f070129;

        public static final int listingsSellButtonText = 0x7f07012a;

        public static final int listingsText3 = 0x7f07012b;

        public static final int listingsText4 = 0x7f07012c;

        public static final int loadingImage = 0x7f07012d;

        public static final int loadingTitle = 0x7f07012e;

        public static final int loginButton = 0x7f07012f;

        public static final int loginCode = 0x7f070130;

        public static final int loginDemoRadio = 0x7f070131;

        public static final int loginLiveRadio = 0x7f070132;

        public static final int loginSystemRadioGroup = 0x7f070133;

        public static final int loginSystemRadioGroupReplace = 0x7f070134;

        public static final int main2 = 0x7f070135;

        public static final int mainChart = 0x7f070136;

        public static final int manageFundsCellView = 0x7f070137;

        public static final int marginLeverageGroup = 0x7f070138;

        public static final int marginRequired = 0x7f070139;

        public static final int marginRequiredIB = 0x7f07013a;

        public static final int marginText = 0x7f07013b;

        public static final int marginUsed = 0x7f07013c;

        public static final int marketPrice = 0x7f07013d;

        public static final int marketPriceLabel = 0x7f07013e;

        public static final int marketPriceText = 0x7f07013f;

        public static final int maxSize = 0x7f070140;

        public static final int maxSizeIB = 0x7f070141;

        public static final int maxSizeIB2 = 0x7f070142;

        public static final int maxSizeLabel = 0x7f070143;

        public static final int media_actions = 0x7f070144;

        public static final int mfFLev = 0x7f070145;

        public static final int mfFLev2 = 0x7f070146;

        public static final int mfLeverage = 0x7f070147;

        public static final int mfLeverage2 = 0x7f070148;

        public static final int mfSLev = 0x7f070149;

        public static final int mfSLev2 = 0x7f07014a;

        public static final int mfUnderlying = 0x7f07014b;

        public static final int mfUnderlying2 = 0x7f07014c;

        public static final int midCheckMark = 0x7f07014d;

        public static final int midQuoteRow = 0x7f07014e;

        public static final int minSize = 0x7f07014f;

        public static final int minSizeIB = 0x7f070150;

        public static final int minSizeIB2 = 0x7f070151;

        public static final int minSizeLabel = 0x7f070152;

        public static final int mins = 0x7f070153;

        public static final int moreInfoButton = 0x7f070154;

        public static final int natwest = 0x7f070155;

        public static final int navBarTitle = 0x7f070156;

        public static final int newCardRB = 0x7f070157;

        public static final int none = 0x7f070158;

        public static final int normal = 0x7f070159;

        public static final int noteDot = 0x7f07015a;

        public static final int noteHead = 0x7f07015b;

        public static final int noteText = 0x7f07015c;

        public static final int notes0LL = 0x7f07015d;

        public static final int notes0bLL = 0x7f07015e;

        public static final int notesLL = 0x7f07015f;

        public static final int notification_background = 0x7f070160;

        public static final int notification_main_column = 0x7f070161;

        public static final int notification_main_column_container = 0x7f070162;

        public static final int numRecords = 0x7f070163;

        public static final int numUnits = 0x7f070164;

        public static final int oco_bottom = 0x7f070165;

        public static final int oco_top = 0x7f070166;

        public static final int ohlcCheckMark = 0x7f070167;

        public static final int ohlcLabel = 0x7f070168;

        public static final int ohlcRow = 0x7f070169;

        public static final int openPL = 0x7f07016a;

        public static final int ordersListView = 0x7f07016b;

        public static final int password = 0x7f07016c;

        public static final int password1 = 0x7f07016d;

        public static final int password2 = 0x7f07016e;

        public static final int perUnit = 0x7f07016f;

        public static final int perUnitEquals = 0x7f070170;

        public static final int perUnitEqualsIB = 0x7f070171;

        public static final int perUnitEqualsIB2 = 0x7f070172;

        public static final int perUnitEqualsLabel = 0x7f070173;

        public static final int perUnitEqualsView = 0x7f070174;

        public static final int perUnitEqualsView2 = 0x7f070175;

        public static final int perUnitIB = 0x7f070176;

        public static final int perUnitIB2 = 0x7f070177;

        public static final int perUnitLabel = 0x7f070178;

        public static final int perUnitView = 0x7f070179;

        public static final int plValue = 0x7f07017a;

        public static final int positionRowTitle = 0x7f07017b;

        public static final int positionsGSMSTooltipTextView = 0x7f07017c;

        public static final int positionsListView = 0x7f07017d;

        public static final int privacyTextView = 0x7f07017e;

        public static final int productButton = 0x7f07017f;

        public static final int productName = 0x7f070180;

        public static final int profitLossLabel = 0x7f070181;

        public static final int profitLossText = 0x7f070182;

        public static final int quotationCycle = 0x7f070183;

        public static final int quotationCycleIB = 0x7f070184;

        public static final int quotationCycleIB2 = 0x7f070185;

        public static final int quotationCycleLabel = 0x7f070186;

        public static final int quoteFillInfoButton = 0x7f070187;

        public static final int quoteFillRadioButton = 0x7f070188;

        public static final int reduceButton = 0x7f070189;

        public static final int reducePositionButton = 0x7f07018a;

        public static final int remInfoButton = 0x7f07018b;

        public static final int remUsernameOnlyButton = 0x7f07018c;

        public static final int rememberLayout = 0x7f07018d;

        public static final int rememberLoginCheck = 0x7f07018e;

        public static final int rememberLoginText = 0x7f07018f;

        public static final int rememberUsernameCheck = 0x7f070190;

        public static final int rememberUsernameOnlyLayout = 0x7f070191;

        public static final int right_icon = 0x7f070192;

        public static final int right_side = 0x7f070193;

        public static final int row2left = 0x7f070194;

        public static final int row3left = 0x7f070195;

        public static final int row3rightLabel = 0x7f070196;

        public static final int row3rightValue = 0x7f070197;

        public static final int rowLabel = 0x7f070198;

        public static final int scrollView = 0x7f070199;

        public static final int searchEditText = 0x7f07019a;

        public static final int searchMFsCheckBox = 0x7f07019b;

        public static final int searchMFsView = 0x7f07019c;

        public static final int selLL = 0x7f07019d;

        public static final int selectOptionsLL = 0x7f07019e;

        public static final int selectTitle = 0x7f07019f;

        public static final int sellOrBuy = 0x7f0701a0;

        public static final int sessionRefresh = 0x7f0701a1;

        public static final int sessionRefreshIB = 0x7f0701a2;

        public static final int sessionRefreshIB2 = 0x7f0701a3;

        public static final int sessionRefreshLabel = 0x7f0701a4;

        public static final int settingsCellView = 0x7f0701a5;

        public static final int settlementInfo = 0x7f0701a6;

        public static final int settlementInfoIB = 0x7f0701a7;

        public static final int settlementInfoIB2 = 0x7f0701a8;

        public static final int settlementInfoLabel = 0x7f0701a9;

        public static final int settlementView = 0x7f0701aa;

        public static final int showingNum = 0x7f0701ab;

        public static final int signUpDemoText = 0x7f0701ac;

        public static final int signUpLL = 0x7f0701ad;

        public static final int signUpLiveText = 0x7f0701ae;

        public static final int sma10CheckMark = 0x7f0701af;

        public static final int sma10Row = 0x7f0701b0;

        public static final int sma200CheckMark = 0x7f0701b1;

        public static final int sma200Row = 0x7f0701b2;

        public static final int sma50CheckMark = 0x7f0701b3;

        public static final int sma50Row = 0x7f0701b4;

        public static final int standard = 0x7f0701b5;

        public static final int status_bar_latest_event_content = 0x7f0701b6;

        public static final int stopBuffer = 0x7f0701b7;

        public static final int stopBufferIB = 0x7f0701b8;

        public static final int stopBufferIB2 = 0x7f0701b9;

        public static final int stopBufferLabel = 0x7f0701ba;

        public static final int stopBufferView = 0x7f0701bb;

        public static final int stopLoss = 0x7f0701bc;

        public static final int stopLossLabel = 0x7f0701bd;

        public static final int stopLossOrigLine = 0x7f0701be;

        public static final int stopLossOrigText = 0x7f0701bf;

        public static final int stopLossOrigView = 0x7f0701c0;

        public static final int stopLossText = 0x7f0701c1;

        public static final int stopLossTextView = 0x7f0701c2;

        public static final int stopLossValue = 0x7f0701c3;

        public static final int storedCardsIB = 0x7f0701c4;

        public static final int storedCardsLabel = 0x7f0701c5;

        public static final int submitButton = 0x7f0701c6;

        public static final int suspCancelButton = 0x7f0701c7;

        public static final int suspText = 0x7f0701c8;

        public static final int tabcontent = 0x7f0701c9;

        public static final int tabs = 0x7f0701ca;

        public static final int takeProfit = 0x7f0701cb;

        public static final int takeProfitLabel = 0x7f0701cc;

        public static final int text = 0x7f0701cd;

        public static final int text2 = 0x7f0701ce;

        public static final int tfaActionButton = 0x7f0701cf;

        public static final int tfaCancelButton = 0x7f0701d0;

        public static final int tfaDisableRB = 0x7f0701d1;

        public static final int tfaEnableRB = 0x7f0701d2;

        public static final int tfaGroup = 0x7f0701d3;

        public static final int tfaInfoButton = 0x7f0701d4;

        public static final int tfaPasswordLL = 0x7f0701d5;

        public static final int tfaSettingsLL = 0x7f0701d6;

        public static final int tfaTitleText = 0x7f0701d7;

        public static final int time = 0x7f0701d8;

        public static final int time2_monthday = 0x7f0701d9;

        public static final int time2_weekday = 0x7f0701da;

        public static final int timeFrameTextView = 0x7f0701db;

        public static final int timeFrameView = 0x7f0701dc;

        public static final int timeframeButton = 0x7f0701dd;

        public static final int timelineChart = 0x7f0701de;

        public static final int title = 0x7f0701df;

        public static final int toAccountLabel = 0x7f0701e0;

        public static final int toAccountText = 0x7f0701e1;

        public static final int tradeSizeLabel = 0x7f0701e2;

        public static final int tradeSizeValue = 0x7f0701e3;

        public static final int tradeValue = 0x7f0701e4;

        public static final int tradingHours = 0x7f0701e5;

        public static final int tradingHoursIB = 0x7f0701e6;

        public static final int tradingHoursIB2 = 0x7f0701e7;

        public static final int transferAmountDown = 0x7f0701e8;

        public static final int transferAmountEditText = 0x7f0701e9;

        public static final int transferAmountLabel = 0x7f0701ea;

        public static final int transferAmountUp = 0x7f0701eb;

        public static final int transferFundsButton = 0x7f0701ec;

        public static final int transferFundsCellView = 0x7f0701ed;

        public static final int transferLimitText = 0x7f0701ee;

        public static final int transferText = 0x7f0701ef;

        public static final int trueMarketGroup = 0x7f0701f0;

        public static final int trueMarketInfoButton = 0x7f0701f1;

        public static final int trueMarketRadioButton = 0x7f0701f2;

        public static final int typeLabel = 0x7f0701f3;

        public static final int underlyingFB = 0x7f0701f4;

        public static final int underlyingLabel = 0x7f0701f5;

        public static final int underlyingValue = 0x7f0701f6;

        public static final int useLeverage = 0x7f0701f7;

        public static final int useMarginRate = 0x7f0701f8;

        public static final int username = 0x7f0701f9;

        public static final int versionTextView = 0x7f0701fa;

        public static final int viewflipper = 0x7f0701fb;

        public static final int watchlistListView = 0x7f0701fc;

        public static final int watchlistsListView = 0x7f0701fd;

        public static final int watchlistsRowLabel = 0x7f0701fe;

        public static final int watchlistsTitle = 0x7f0701ff;

        public static final int wdButton = 0x7f070200;

        public static final int webView = 0x7f070201;

        public static final int wehold = 0x7f070202;

        public static final int wide = 0x7f070203;

        public static final int withdrawalsCardCellView = 0x7f070204;

        public static final int withdrawalsHeader = 0x7f070205;

        public static final int withdrawalsWireCellView = 0x7f070206;

        public static final int wlDeleteButton = 0x7f070207;

        public static final int wlDisclosure = 0x7f070208;

        public static final int wlRenameButton = 0x7f070209;

        public static final int wlRenameEditText = 0x7f07020a;

    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 0x7f080000;

        public static final int google_play_services_version = 0x7f080001;

        public static final int status_bar_notification_info_maxnum = 0x7f080002;

    }

    public static final class layout {

        public static final int account_cfd_radio_button = 0x7f090000;

        public static final int account_fm_bank_detail = 0x7f090001;

        public static final int account_fm_bank_details = 0x7f090002;

        public static final int account_fm_dcard = 0x7f090003;

        public static final int account_fm_dcard_rb = 0x7f090004;

        public static final int account_fm_dwire = 0x7f090005;

        public static final int account_fm_note = 0x7f090006;

        public static final int account_fm_wcard = 0x7f090007;

        public static final int account_fm_wwire = 0x7f090008;

        public static final int account_fundman = 0x7f090009;

        public static final int account_history = 0x7f09000a;

        public static final int account_history_row = 0x7f09000b;

        public static final int account_history_x = 0x7f09000c;

        public static final int account_main = 0x7f09000d;

        public static final int account_settings = 0x7f09000e;

        public static final int account_spreadbetting_radio_button = 0x7f09000f;

        public static final int category_row = 0x7f090010;

        public static final int category_title_row = 0x7f090011;

        public static final int chart = 0x7f090012;

        public static final int chart_settings = 0x7f090013;

        public static final int date_time_dialog_2 = 0x7f090014;

        public static final int deal_ticket = 0x7f090015;

        public static final int deal_ticket_close = 0x7f090016;

        public static final int deal_ticket_close_mf = 0x7f090017;

        public static final int deal_ticket_cnnm = 0x7f090018;

        public static final int deal_ticket_mf = 0x7f090019;

        public static final int deal_ticket_reduce = 0x7f09001a;

        public static final int info_dialog = 0x7f09001b;

        public static final int listing_detail_2 = 0x7f09001c;

        public static final int listing_details = 0x7f09001d;

        public static final int listing_header = 0x7f09001e;

        public static final int listing_header_mf = 0x7f09001f;

        public static final int listing_header_mfwl = 0x7f090020;

        public static final int listing_row = 0x7f090021;

        public static final int listing_row2 = 0x7f090022;

        public static final int listing_row_mf = 0x7f090023;

        public static final int listing_row_sellbuy = 0x7f090024;

        public static final int listings = 0x7f090025;

        public static final int listings_list = 0x7f090026;

        public static final int listings_search_footer = 0x7f090027;

        public static final int listings_search_footer_next = 0x7f090028;

        public static final int loading_dialog = 0x7f090029;

        public static final int login2 = 0x7f09002a;

        public static final int main = 0x7f09002b;

        public static final int main2 = 0x7f09002c;

        public static final int navbar_button = 0x7f09002d;

        public static final int navbar_button_back = 0x7f09002e;

        public static final int navbar_button_black = 0x7f09002f;

        public static final int navbar_button_blue = 0x7f090030;

        public static final int navbar_button_gold = 0x7f090031;

        public static final int navbar_button_red = 0x7f090032;

        public static final int navbar_title = 0x7f090033;

        public static final int notification_action = 0x7f090034;

        public static final int notification_action_tombstone = 0x7f090035;

        public static final int notification_media_action = 0x7f090036;

        public static final int notification_media_cancel_action = 0x7f090037;

        public static final int notification_template_big_media = 0x7f090038;

        public static final int notification_template_big_media_custom = 0x7f090039;

        public static final int notification_template_big_media_narrow = 0x7f09003a;

        public static final int notification_template_big_media_narrow_custom = 0x7f09003b;

        public static final int notification_template_custom_big = 0x7f09003c;

        public static final int notification_template_icon_group = 0x7f09003d;

        public static final int notification_template_lines_media = 0x7f09003e;

        public static final int notification_template_media = 0x7f09003f;

        public static final int notification_template_media_custom = 0x7f090040;

        public static final int notification_template_part_chronometer = 0x7f090041;

        public static final int notification_template_part_time = 0x7f090042;

        public static final int order_row = 0x7f090043;

        public static final int orders = 0x7f090044;

        public static final int position_edit = 0x7f090045;

        public static final int position_edit_mf = 0x7f090046;

        public static final int position_row = 0x7f090047;

        public static final int position_row_agg = 0x7f090048;

        public static final int position_row_noname = 0x7f090049;

        public static final int position_row_title = 0x7f09004a;

        public static final int positions = 0x7f09004b;

        public static final int row_with_checkmark = 0x7f09004c;

        public static final int select_dialog = 0x7f09004d;

        public static final int suspended_dialog = 0x7f09004e;

        public static final int time2_day = 0x7f09004f;

        public static final int time2_layout = 0x7f090050;

        public static final int timeframe_select = 0x7f090051;

        public static final int transfer_funds = 0x7f090052;

        public static final int view_flipper = 0x7f090053;

        public static final int watchlist = 0x7f090054;

        public static final int watchlists = 0x7f090055;

        public static final int watchlists_rename = 0x7f090056;

        public static final int watchlists_row = 0x7f090057;

        public static final int web = 0x7f090058;

        public static final int wheel_text_item = 0x7f090059;

    }

    public static final class raw {

        public static final int en_da = 0x7f0a0000;

        public static final int en_de = 0x7f0a0001;

        public static final int en_en = 0x7f0a0002;

        public static final int en_es = 0x7f0a0003;

        public static final int en_pt = 0x7f0a0004;

        public static final int gekko_sound = 0x7f0a0005;

    }

    public static final class string {

        public static final int common_google_play_services_enable_button = 0x7f0b0000;

        public static final int common_google_play_services_enable_text = 0x7f0b0001;

        public static final int common_google_play_services_enable_title = 0x7f0b0002;

        public static final int common_google_play_services_install_button = 0x7f0b0003;

        public static final int common_google_play_services_install_text = 0x7f0b0004;

        public static final int common_google_play_services_install_title = 0x7f0b0005;

        public static final int common_google_play_services_notification_channel_name = 0x7f0b0006;

        public static final int common_google_play_services_notification_ticker = 0x7f0b0007;

        public static final int common_google_play_services_unknown_issue = 0x7f0b0008;

        public static final int common_google_play_services_unsupported_text = 0x7f0b0009;

        public static final int common_google_play_services_update_button = 0x7f0b000a;

        public static final int common_google_play_services_update_text = 0x7f0b000b;

        public static final int common_google_play_services_update_title = 0x7f0b000c;

        public static final int common_google_play_services_updating_text = 0x7f0b000d;

        public static final int common_google_play_services_wear_update_text = 0x7f0b000e;

        public static final int common_open_on_phone = 0x7f0b000f;

        public static final int common_signin_button_text = 0x7f0b0010;

        public static final int common_signin_button_text_long = 0x7f0b0011;

        public static final int status_bar_notification_info_overflow = 0x7f0b0012;

    }

    public static final class style {

        public static final int AppTheme = 0x7f0c0000;

        public static final int LoadingDialog = 0x7f0c0001;

        public static final int TextAppearance_Compat_Notification = 0x7f0c0002;

        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c0003;

        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c0004;

        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c0005;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c0006;

        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c0007;

        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c0008;

        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c0009;

        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c000a;

        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c000b;

        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c000c;

        public static final int Widget_Compat_NotificationActionText = 0x7f0c000d;

        public static final int accountInfoButton = 0x7f0c000e;

        public static final int accountLabel = 0x7f0c000f;

        public static final int accountPad = 0x7f0c0010;

        public static final int accountRow = 0x7f0c0011;

        public static final int accountValue = 0x7f0c0012;

        public static final int grayLine = 0x7f0c0013;

        public static final int infoButtonDark = 0x7f0c0014;

        public static final int infoButtonDarkStretch = 0x7f0c0015;

        public static final int infoButtonLight = 0x7f0c0016;

        public static final int infoButtonSSR = 0x7f0c0017;

        public static final int listingDetail = 0x7f0c0018;

        public static final int listingDetailLabel = 0x7f0c0019;

        public static final int listingDetailLabelShort = 0x7f0c001a;

        public static final int listingDetailShort = 0x7f0c001b;

        public static final int listingInnerBottomRow = 0x7f0c001c;

        public static final int listingInnerRow = 0x7f0c001d;

        public static final int listingRow = 0x7f0c001e;

        public static final int listingText = 0x7f0c001f;

        public static final int listingTextW = 0x7f0c0020;

        public static final int navbar_button = 0x7f0c0021;

        public static final int sectionHeadingTextPadded = 0x7f0c0022;

        public static final int whiteButtonText = 0x7f0c0023;

        public static final int whiteButtonText2 = 0x7f0c0024;

    }

    public static final class styleable {

        public static final int[] FontFamily = { 0x7f020004, 0x7f020005, 0x7f020006, 0x7f020007, 0x7f020008, 0x7f020009 };

        public static final int[] FontFamilyFont = { 0x7f020003, 0x7f02000a, 0x7f02000b };

        public static final int[] LoadingImageView = { 0x7f020001, 0x7f02000c, 0x7f02000d };

        public static final int[] SignInButton = { 0x7f020000, 0x7f020002, 0x7f02000e };

        public static final int FontFamilyFont_font = 0;

        public static final int FontFamilyFont_fontStyle = 1;

        public static final int FontFamilyFont_fontWeight = 2;

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int LoadingImageView_circleCrop = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

    }

}
