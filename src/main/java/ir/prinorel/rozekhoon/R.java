package ir.prinorel.rozekhoon;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int black38 = 2131099682;
        public static int buttonback = 2131099691;
        public static int gray100 = 2131099749;
        public static int gray400 = 2131099750;
        public static int gray500 = 2131099751;
        public static int ic_launcher_background = 2131099754;
        public static int red = 2131100416;
        public static int white = 2131100431;

        private color() {
        }
    }

    public static final class drawable {
        public static int connectionerror = 2131230856;
        public static int connectionerrorbook = 2131230857;
        public static int ic_luncher = 2131230948;
        public static int loading = 2131230957;
        public static int loadingbook = 2131230958;
        public static int menu = 2131230980;
        public static int shape_bookrow = 2131231031;
        public static int shape_box = 2131231032;
        public static int shape_dotted = 2131231033;
        public static int shape_listrow = 2131231034;
        public static int shape_roundimage = 2131231035;
        public static int shape_rowlocked = 2131231036;
        public static int shape_scrollbar = 2131231037;
        public static int shape_seekbar = 2131231038;
        public static int shape_settingview = 2131231039;

        private drawable() {
        }
    }

    public static final class font {
        public static int iransans = 2131296256;
        public static int iransans_black = 2131296257;
        public static int iransans_bold = 2131296258;
        public static int iransans_light = 2131296259;
        public static int iransans_medium = 2131296260;
        public static int iransans_ultralight = 2131296261;
        public static int iransansen = 2131296262;
        public static int regular = 2131296263;
        public static int solid = 2131296265;

        private font() {
        }
    }

    public static final class id {
        public static int appbar_activitymain = 2131361886;
        public static int btn_activitygetpremium_introduce = 2131361908;
        public static int btn_activitylogin_edit = 2131361909;
        public static int btn_activitylogin_forget = 2131361910;
        public static int btn_activitylogin_login = 2131361911;
        public static int btn_activitylogin_register = 2131361912;
        public static int btn_activityreferral_getpremium = 2131361913;
        public static int btn_activityreferral_saveotherscode = 2131361914;
        public static int btn_dialogmadahimenu_share = 2131361915;
        public static int btn_settings_save = 2131361916;
        public static int drv_mainactivity_drawerlayout = 2131361986;
        public static int edt_activityintroduce_code = 2131361993;
        public static int edt_activitylogin_email = 2131361994;
        public static int edt_activitylogin_name = 2131361995;
        public static int edt_activitylogin_password = 2131361996;
        public static int edt_activitylogin_passwordrepeat = 2131361997;
        public static int imageView = 2131362101;
        public static int img_activitymain_menu = 2131362102;
        public static int img_rowmainbook_image = 2131362103;
        public static int img_rowmaincatsub_image = 2131362104;
        public static int img_rowmainsingleimage_image = 2131362105;
        public static int ll = 2131362127;
        public static int ll_activitylivemic_loading = 2131362128;
        public static int ll_activitylogin_bottomtexts = 2131362129;
        public static int ll_activitymadahi_player = 2131362130;
        public static int ll_activityuserpremiums_nothin = 2131362131;
        public static int ll_dialogmadahimenu_executer = 2131362132;
        public static int ll_dialogmadahimenu_hasfile = 2131362133;
        public static int ll_madahirow_linear = 2131362134;
        public static int ll_navmenu_account = 2131362135;
        public static int ll_navmenu_applogo = 2131362136;
        public static int ll_navmenu_comment = 2131362137;
        public static int ll_navmenu_introduce = 2131362138;
        public static int ll_navmenu_login = 2131362139;
        public static int ll_premiummrow_linear = 2131362140;
        public static int ll_rowbook_linear = 2131362141;
        public static int ll_rowcat_linear = 2131362142;
        public static int ll_rowliveeffect_linear = 2131362143;
        public static int ll_rowmainbook_linear = 2131362144;
        public static int ll_rowmaincatsub_linear = 2131362145;
        public static int ll_rowmenu_privacy = 2131362146;
        public static int ll_rowmenu_settings = 2131362147;
        public static int ll_rowmenu_sources = 2131362148;
        public static int ll_settings_backcolor = 2131362149;
        public static int ll_settings_linespace = 2131362150;
        public static int ll_settings_textcolor = 2131362151;
        public static int ll_settings_textsize = 2131362152;
        public static int lv_activitylivemic_equalizer = 2131362154;
        public static int main = 2131362156;
        public static int pg_activitylivemic_playprogress = 2131362266;
        public static int pg_activitymadahi_downloadprogress = 2131362267;
        public static int pg_activitymadahi_playprogress = 2131362268;
        public static int recyclerview_activitymain = 2131362279;
        public static int rl_madahirow_linear = 2131362288;
        public static int rl_rowbook_linear = 2131362289;
        public static int rv_activityfavorites_recyclerview = 2131362292;
        public static int rv_activitylist_recyclerview = 2131362293;
        public static int rv_activitylivemic_recyclerview = 2131362294;
        public static int rv_premiumactivity_recyclerview = 2131362295;
        public static int rv_rowmainrecycler_recyclerview = 2131362296;
        public static int sb_activitylivemic_bvolume = 2131362300;
        public static int sb_activitylivemic_pvolume = 2131362301;
        public static int sb_activitymadahi_seekbar = 2131362302;
        public static int sb_setting_fontsize = 2131362303;
        public static int sb_setting_linespace = 2131362304;
        public static int sv_activityintroduce_data = 2131362366;
        public static int ti_activityintroduce_code = 2131362398;
        public static int ti_activitylogin_name = 2131362399;
        public static int ti_activitylogin_pass = 2131362400;
        public static int ti_activitylogin_passrepeat = 2131362401;
        public static int ti_activitylogin_username = 2131362402;
        public static int txt_activityaccount_editdesc = 2131362419;
        public static int txt_activityfavorites_back = 2131362420;
        public static int txt_activityfavorites_isempty = 2131362421;
        public static int txt_activityintroduce_back = 2131362422;
        public static int txt_activitylist_back = 2131362423;
        public static int txt_activitylist_title = 2131362424;
        public static int txt_activitylivemic_back = 2131362425;
        public static int txt_activitylivemic_brodcast = 2131362426;
        public static int txt_activitylivemic_bvolume = 2131362427;
        public static int txt_activitylivemic_info = 2131362428;
        public static int txt_activitylivemic_play = 2131362429;
        public static int txt_activitylivemic_pvolume = 2131362430;
        public static int txt_activitylivemic_record = 2131362431;
        public static int txt_activitylogin_back = 2131362432;
        public static int txt_activitylogin_hasaccount = 2131362433;
        public static int txt_activitylogin_requestforgetpass = 2131362434;
        public static int txt_activitylogin_wantregister = 2131362435;
        public static int txt_activitymadahi_back = 2131362436;
        public static int txt_activitymadahi_download = 2131362437;
        public static int txt_activitymadahi_menu = 2131362438;
        public static int txt_activitymadahi_play = 2131362439;
        public static int txt_activitymadahi_playtime = 2131362440;
        public static int txt_activitymadahi_text = 2131362441;
        public static int txt_activitymadahi_title = 2131362442;
        public static int txt_activitymain_favorites = 2131362443;
        public static int txt_activitymain_microphone = 2131362444;
        public static int txt_activitypremium_back = 2131362445;
        public static int txt_activitypremium_loading = 2131362446;
        public static int txt_activityprivacy_back = 2131362447;
        public static int txt_activityprivacy_text = 2131362448;
        public static int txt_activityreferral_copyrefercode = 2131362449;
        public static int txt_activityreferral_refercode = 2131362450;
        public static int txt_activityreferral_refers = 2131362451;
        public static int txt_activityreferral_sharecode = 2131362452;
        public static int txt_activitysettings_back = 2131362453;
        public static int txt_activitysource_back = 2131362454;
        public static int txt_activityuserpremiums_back = 2131362455;
        public static int txt_activityuserpremiums_buyeddata = 2131362456;
        public static int txt_activityuserpremiums_buypremium = 2131362457;
        public static int txt_dialogmadahimenu_cattitle = 2131362458;
        public static int txt_dialogmadahimenu_executer = 2131362459;
        public static int txt_dialogmadahimenu_favorite = 2131362460;
        public static int txt_dialogmadahimenu_file = 2131362461;
        public static int txt_dialogmadahimenu_id = 2131362462;
        public static int txt_dialogmadahimenu_length = 2131362463;
        public static int txt_dialogyesno_message = 2131362464;
        public static int txt_dialogyesno_no = 2131362465;
        public static int txt_dialogyesno_yes = 2131362466;
        public static int txt_madahirow_hasfile = 2131362467;
        public static int txt_madahirow_isprem = 2131362468;
        public static int txt_madahirow_length = 2131362469;
        public static int txt_madahirow_singer = 2131362470;
        public static int txt_madahirow_title = 2131362471;
        public static int txt_message_splash = 2131362472;
        public static int txt_navmenu_account = 2131362473;
        public static int txt_navmenu_bottomtext = 2131362474;
        public static int txt_navmenu_email = 2131362475;
        public static int txt_navmenu_logout = 2131362476;
        public static int txt_navmenu_name = 2131362477;
        public static int txt_navmenu_userprems = 2131362478;
        public static int txt_premiumrow_price = 2131362479;
        public static int txt_premiumrow_title = 2131362480;
        public static int txt_referralactivity_desc = 2131362481;
        public static int txt_referralactivity_introducedby = 2131362482;
        public static int txt_rowbook_isprem = 2131362483;
        public static int txt_rowbook_length = 2131362484;
        public static int txt_rowbook_title = 2131362485;
        public static int txt_rowcat_text = 2131362486;
        public static int txt_rowliveeffect_title = 2131362487;
        public static int txt_rowmainbook_desc = 2131362488;
        public static int txt_rowmainbook_title = 2131362489;
        public static int txt_rowmaincatsub_title = 2131362490;
        public static int txt_rowmainrecycler_title = 2131362491;
        public static int txt_settings_fontsize = 2131362492;
        public static int txt_settings_linespace = 2131362493;
        public static int txt_settings_sampletext = 2131362494;
        public static int txt_settings_setdefault = 2131362495;
        public static int txt_tryagian_splash = 2131362496;
        public static int v_settings_backcolor = 2131362502;
        public static int v_settings_textcolor = 2131362503;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_account = 2131558428;
        public static int activity_buy = 2131558429;
        public static int activity_favorites = 2131558430;
        public static int activity_introduce = 2131558431;
        public static int activity_list = 2131558432;
        public static int activity_livemic = 2131558433;
        public static int activity_madahi = 2131558434;
        public static int activity_main = 2131558435;
        public static int activity_premium = 2131558436;
        public static int activity_rulesprivacy = 2131558437;
        public static int activity_settings = 2131558438;
        public static int activity_sources = 2131558439;
        public static int activity_splash = 2131558440;
        public static int activity_userprimiums = 2131558441;
        public static int dialog_loading = 2131558460;
        public static int dialog_madahimenu = 2131558461;
        public static int dialog_yesno = 2131558462;
        public static int nav_menu = 2131558524;
        public static int row_booksection = 2131558531;
        public static int row_cat = 2131558532;
        public static int row_liveeffects = 2131558533;
        public static int row_madahi = 2131558534;
        public static int row_mainbook = 2131558535;
        public static int row_maincatsub = 2131558536;
        public static int row_mainrecycler = 2131558537;
        public static int row_mainsingleimage = 2131558538;
        public static int row_premium = 2131558539;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int soundwave = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static int accountdataedited = 2131886107;
        public static int accounteditdesc = 2131886108;
        public static int addedtofavorites = 2131886109;
        public static int apiurl = 2131886111;
        public static int app_name = 2131886112;
        public static int appcancel = 2131886114;
        public static int appdesc = 2131886115;
        public static int audiorecordaccessdenied = 2131886116;
        public static int broadcastvolume = 2131886123;
        public static int buyedbeforeerror = 2131886124;
        public static int buyedpremium = 2131886125;
        public static int buyerror = 2131886126;
        public static int buyfailed = 2131886127;
        public static int buypremium = 2131886128;
        public static int buytoken = 2131886129;
        public static int cantbeyourintroducer = 2131886130;
        public static int category = 2131886131;
        public static int checkintroduce = 2131886135;
        public static int connectionerror = 2131886137;
        public static int contentid = 2131886138;
        public static int contentlength = 2131886139;
        public static int dbName = 2131886140;
        public static int defaultsettings = 2131886141;
        public static int defaultsettingsisset = 2131886142;
        public static int deletedfromfavorites = 2131886143;
        public static int devicedateinvalid = 2131886144;
        public static int directdownload = 2131886145;
        public static int downloading = 2131886146;
        public static int editdata = 2131886147;
        public static int effectvolume = 2131886148;
        public static int emailformaterror = 2131886149;
        public static int emptyfavorites = 2131886150;
        public static int enter = 2131886151;
        public static int enterintroducecode = 2131886152;
        public static int executer = 2131886155;
        public static int exit = 2131886156;
        public static int exitedesc = 2131886157;
        public static int favorites = 2131886213;
        public static int filedownloaded = 2131886214;
        public static int filesavedinzakerin = 2131886215;
        public static int fillblanks = 2131886216;
        public static int firstloginhere = 2131886217;
        public static int forgetmailsent = 2131886218;
        public static int forgotpass = 2131886219;
        public static int forshareneedprem = 2131886220;
        public static int getfreeprimium = 2131886221;
        public static int getpremium = 2131886222;
        public static int gettingdb = 2131886223;
        public static int giveaccess = 2131886224;
        public static int givecomment = 2131886225;
        public static int gotbefore = 2131886226;
        public static int gotit = 2131886227;
        public static int gotologinforprem = 2131886228;
        public static int ic_account = 2131886230;
        public static int ic_arrowleft = 2131886231;
        public static int ic_arrowright = 2131886232;
        public static int ic_back = 2131886233;
        public static int ic_check = 2131886234;
        public static int ic_copy = 2131886235;
        public static int ic_dotsmenu = 2131886236;
        public static int ic_download = 2131886237;
        public static int ic_gears = 2131886238;
        public static int ic_heart = 2131886239;
        public static int ic_info = 2131886240;
        public static int ic_lock = 2131886241;
        public static int ic_login = 2131886242;
        public static int ic_logout = 2131886243;
        public static int ic_microphone = 2131886244;
        public static int ic_music = 2131886245;
        public static int ic_mute = 2131886246;
        public static int ic_pause = 2131886247;
        public static int ic_play = 2131886248;
        public static int ic_premiun = 2131886249;
        public static int ic_privacy = 2131886250;
        public static int ic_record = 2131886251;
        public static int ic_share = 2131886252;
        public static int ic_sources = 2131886253;
        public static int ic_star = 2131886254;
        public static int ic_stop = 2131886255;
        public static int ic_user = 2131886256;
        public static int ic_volume = 2131886257;
        public static int insufficientintroduce = 2131886259;
        public static int introduce = 2131886260;
        public static int introduceapp = 2131886261;
        public static int introducecodecopied = 2131886262;
        public static int introducersaved = 2131886263;
        public static int introducesharetext = 2131886264;
        public static int lastversiondesc = 2131886266;
        public static int linespace = 2131886276;
        public static int livemic = 2131886277;
        public static int livemicinfo = 2131886278;
        public static int loading = 2131886279;
        public static int login = 2131886280;
        public static int logintoaccount = 2131886281;
        public static int marketinstallerror = 2131886298;
        public static int marketloginerror = 2131886299;
        public static int moredesc = 2131886322;
        public static int mustupdatetonewversion = 2131886385;
        public static int namefamily = 2131886386;
        public static int newregister = 2131886387;
        public static int no = 2131886388;
        public static int nopremiums = 2131886389;
        public static int offlinemodebuyoffer = 2131886390;
        public static int offlinemodeisnotactive = 2131886391;
        public static int othersrefercode = 2131886392;
        public static int passandrepeaterror = 2131886393;
        public static int password = 2131886394;
        public static int passwordrepeat = 2131886396;
        public static int playingfile = 2131886401;
        public static int pleasewait = 2131886402;
        public static int premextended = 2131886403;
        public static int preminserted = 2131886404;
        public static int premiumcompletedesc = 2131886405;
        public static int premiumdesc = 2131886406;
        public static int premiumpackages = 2131886407;
        public static int premiumpros = 2131886408;
        public static int premiumprosdecs = 2131886409;
        public static int premiumversion = 2131886410;
        public static int processerror = 2131886411;
        public static int rankapp = 2131886412;
        public static int register = 2131886413;
        public static int reqexternalaccess = 2131886414;
        public static int reqinternetforeffects = 2131886415;
        public static int reqmicaccess = 2131886416;
        public static int reqstorageaccess = 2131886417;
        public static int rulesandprivacy = 2131886418;
        public static int rulesandprivacydesc = 2131886419;
        public static int saveotherscode = 2131886420;
        public static int savesettings = 2131886421;
        public static int sendforgetemail = 2131886426;
        public static int sersampletext = 2131886427;
        public static int serverpayerror = 2131886428;
        public static int set = 2131886429;
        public static int setting_backcolor = 2131886430;
        public static int setting_textcolor = 2131886431;
        public static int setting_textsize = 2131886432;
        public static int settings = 2131886433;
        public static int settingssaved = 2131886434;
        public static int sharecontent = 2131886435;
        public static int sharedprefname = 2131886436;
        public static int sources = 2131886439;
        public static int sourcesdesc = 2131886440;
        public static int sourceslink = 2131886441;
        public static int storageaccessdenied = 2131886443;
        public static int successlogin = 2131886444;
        public static int successregister = 2131886445;
        public static int tryagain = 2131886446;
        public static int updatingdb = 2131886447;
        public static int useraccount = 2131886448;
        public static int username = 2131886449;
        public static int wanttologout = 2131886450;
        public static int whybuypremium = 2131886451;
        public static int yes = 2131886452;
        public static int yourreffercode = 2131886453;
        public static int yourreffers = 2131886454;
        public static int zakerintroducecode = 2131886455;

        private string() {
        }
    }

    public static final class style {
        public static int BlackOutlinedTextInputLayout = 2131951903;
        public static int FloatingHintRight = 2131951939;
        public static int Theme_Zakerin = 2131952275;
        public static int Widget_MyApp_Button = 2131952766;
        public static int iransansefont = 2131952768;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082688;

        private xml() {
        }
    }
}
