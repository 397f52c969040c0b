package com.alnedor.cebelcamobi;

public final class R {

    private R() {}

    public static final class array {
        private array() {}

        /* 2130903040 */
        public static final int entries_color_preference = 2130903040;

        /* 2130903041 */
        public static final int entries_controlkey_preference = 2130903041;

        /* 2130903042 */
        public static final int entries_fontsize_preference = 2130903042;

        /* 2130903043 */
        public static final int entryvalues_color_preference = 2130903043;

        /* 2130903044 */
        public static final int entryvalues_controlkey_preference = 2130903044;

        /* 2130903045 */
        public static final int entryvalues_fontsize_preference = 2130903045;
    }

    public static final class attr {
        private attr() {}

        /* 2130968686 */
        public static final int bigFrontButtonBackground = 2130968686;

        /* 2130968687 */
        public static final int bigFrontButtonText = 2130968687;

        /* 2130968967 */
        public static final int drawableFinalizeButton = 2130968967;

        /* 2130969112 */
        public static final int fontColorDisabled = 2130969112;

        /* 2130969113 */
        public static final int fontColorExclamation = 2130969113;

        /* 2130969114 */
        public static final int fontColorNonstandard = 2130969114;

        /* 2130969115 */
        public static final int fontColorStandard = 2130969115;

        /* 2130969131 */
        public static final int frontLinearLayout = 2130969131;

        /* 2130969585 */
        public static final int smallFrontButtonBackground = 2130969585;

        /* 2130969586 */
        public static final int smallFrontButtonText = 2130969586;

        /* 2130969587 */
        public static final int smallGrayButtonBackground = 2130969587;

        /* 2130969791 */
        public static final int topButtonAreaColor = 2130969791;

        /* 2130969792 */
        public static final int topInfoAreaColor = 2130969792;

        /* 2130969794 */
        public static final int topWarningAreaColor = 2130969794;
    }

    public static final class color {
        private color() {}

        /* 2131099681 */
        public static final int bgred = 2131099681;

        /* 2131099694 */
        public static final int colorAccent = 2131099694;

        /* 2131099695 */
        public static final int colorPrimary = 2131099695;

        /* 2131099696 */
        public static final int colorPrimaryDark = 2131099696;

        /* 2131099708 */
        public static final int dark = 2131099708;

        /* 2131100380 */
        public static final int my_custom_color = 2131100380;

        /* 2131100391 */
        public static final int red = 2131100391;

        /* 2131100398 */
        public static final int silver = 2131100398;

        /* 2131100407 */
        public static final int white = 2131100407;
    }

    public static final class dimen {
        private dimen() {}

        /* 2131165265 */
        public static final int activity_horizontal_margin = 2131165265;

        /* 2131165266 */
        public static final int activity_vertical_margin = 2131165266;

        /* 2131165268 */
        public static final int button_padding = 2131165268;

        /* 2131165269 */
        public static final int button_spacing = 2131165269;

        /* 2131165270 */
        public static final int button_spacing_small = 2131165270;

        /* 2131165346 */
        public static final int list_button_padding = 2131165346;

        /* 2131165347 */
        public static final int list_padding = 2131165347;

        /* 2131165710 */
        public static final int major_button_padding = 2131165710;

        /* 2131165959 */
        public static final int screen_padding = 2131165959;

        /* 2131165960 */
        public static final int spinner_padding = 2131165960;

        /* 2131165961 */
        public static final int table_spinner_padding = 2131165961;
    }

    public static final class drawable {
        private drawable() {}

        /* 2131230849 */
        public static final int color_font_button_dark = 2131230849;

        /* 2131230850 */
        public static final int color_font_button_lite = 2131230850;

        /* 2131230875 */
        public static final int front_toast_bg_color = 2131230875;

        /* 2131230878 */
        public static final int grad_admin_form = 2131230878;

        /* 2131230879 */
        public static final int grad_front_buttons_big = 2131230879;

        /* 2131230880 */
        public static final int grad_front_buttons_big1 = 2131230880;

        /* 2131230881 */
        public static final int grad_front_buttons_small = 2131230881;

        /* 2131230882 */
        public static final int grad_front_buttons_small1 = 2131230882;

        /* 2131230887 */
        public static final int ic_launcher = 2131230887;

        /* 2131230888 */
        public static final int ic_launcher_2 = 2131230888;

        /* 2131230896 */
        public static final int ic_pencil = 2131230896;

        /* 2131230956 */
        public static final int my_gradient = 2131230956;

        /* 2131230957 */
        public static final int mytab2_gradient = 2131230957;

        /* 2131230958 */
        public static final int mytab2_parent = 2131230958;

        /* 2131230959 */
        public static final int mytab3_bg = 2131230959;

        /* 2131230960 */
        public static final int mytab_admin_gradient = 2131230960;

        /* 2131230961 */
        public static final int mytab_gradient = 2131230961;

        /* 2131230975 */
        public static final int qr_scanner_overlay = 2131230975;

        /* 2131230976 */
        public static final int alnedor_stamp_bee_pos = 2131230976;

        /* 2131230977 */
        public static final int round_corner = 2131230977;

        /* 2131230978 */
        public static final int round_corner_blue = 2131230978;

        /* 2131230979 */
        public static final int round_corner_green = 2131230979;

        /* 2131230980 */
        public static final int roundbutton = 2131230980;

        /* 2131230981 */
        public static final int roundbutton_gray = 2131230981;

        /* 2131230982 */
        public static final int roundbutton_main = 2131230982;

        /* 2131230983 */
        public static final int roundbutton_second = 2131230983;

        /* 2131230984 */
        public static final int select_front_buttons_big = 2131230984;

        /* 2131230985 */
        public static final int select_front_buttons_small = 2131230985;

        /* 2131230986 */
        public static final int tab_firm_dark = 2131230986;

        /* 2131230987 */
        public static final int tab_firm_dark_sel = 2131230987;

        /* 2131230988 */
        public static final int tab_firm_lite = 2131230988;

        /* 2131230989 */
        public static final int tab_firm_lite_sel = 2131230989;

        /* 2131230990 */
        public static final int tab_firm_selector_dark = 2131230990;

        /* 2131230991 */
        public static final int tab_firm_selector_lite = 2131230991;

        /* 2131230992 */
        public static final int tab_pos_dark = 2131230992;

        /* 2131230993 */
        public static final int tab_pos_dark_sel = 2131230993;

        /* 2131230994 */
        public static final int tab_pos_lite = 2131230994;

        /* 2131230995 */
        public static final int tab_pos_lite_sel = 2131230995;

        /* 2131230996 */
        public static final int tab_pos_selector_dark = 2131230996;

        /* 2131230997 */
        public static final int tab_pos_selector_lite = 2131230997;

        /* 2131230998 */
        public static final int tablayout_background = 2131230998;

        /* 2131230999 */
        public static final int tablayout_selected = 2131230999;

        /* 2131231000 */
        public static final int tablayout_selector = 2131231000;

        /* 2131231001 */
        public static final int tablayout_unselected = 2131231001;

        /* 2131231003 */
        public static final int test_pos_image = 2131231003;
    }

    public static final class id {
        private id() {}

        /* 2131296261 */
        public static final int LinearLayout1 = 2131296261;

        /* 2131296262 */
        public static final int LinearLayout2 = 2131296262;

        /* 2131296263 */
        public static final int LinearLayout3 = 2131296263;

        /* 2131296273 */
        public static final int TableRow1 = 2131296273;

        /* 2131296331 */
        public static final int add_template = 2131296331;

        /* 2131296334 */
        public static final int admin = 2131296334;

        /* 2131296351 */
        public static final int barchart = 2131296351;

        /* 2131296363 */
        public static final int btAdministration = 2131296363;

        /* 2131296364 */
        public static final int btChangeDate = 2131296364;

        /* 2131296365 */
        public static final int btClose = 2131296365;

        /* 2131296366 */
        public static final int btDryRunR = 2131296366;

        /* 2131296367 */
        public static final int btDryRunS = 2131296367;

        /* 2131296368 */
        public static final int btDryRunT = 2131296368;

        /* 2131296369 */
        public static final int btFinalize = 2131296369;

        /* 2131296370 */
        public static final int btInvtDoc = 2131296370;

        /* 2131296371 */
        public static final int btPrint = 2131296371;

        /* 2131296372 */
        public static final int btPrintContinue = 2131296372;

        /* 2131296373 */
        public static final int btReturnBack = 2131296373;

        /* 2131296374 */
        public static final int btRunR = 2131296374;

        /* 2131296375 */
        public static final int btRunS = 2131296375;

        /* 2131296376 */
        public static final int btRunT = 2131296376;

        /* 2131296377 */
        public static final int btSearch = 2131296377;

        /* 2131296378 */
        public static final int btSearchReset = 2131296378;

        /* 2131296379 */
        public static final int btSendPdf = 2131296379;

        /* 2131296380 */
        public static final int btSignin = 2131296380;

        /* 2131296381 */
        public static final int btSignup = 2131296381;

        /* 2131296382 */
        public static final int btnAddTable = 2131296382;

        /* 2131296383 */
        public static final int btnCancel = 2131296383;

        /* 2131296384 */
        public static final int btnDecDisct = 2131296384;

        /* 2131296385 */
        public static final int btnDecQty = 2131296385;

        /* 2131296386 */
        public static final int btnFinalize = 2131296386;

        /* 2131296387 */
        public static final int btnIncDisct = 2131296387;

        /* 2131296388 */
        public static final int btnIncQty = 2131296388;

        /* 2131296389 */
        public static final int btnLongAction = 2131296389;

        /* 2131296390 */
        public static final int btnSave = 2131296390;

        /* 2131296391 */
        public static final int btnScanQR = 2131296391;

        /* 2131296392 */
        public static final int button = 2131296392;

        /* 2131296393 */
        public static final int button1 = 2131296393;

        /* 2131296394 */
        public static final int button2 = 2131296394;

        /* 2131296395 */
        public static final int button3 = 2131296395;

        /* 2131296396 */
        public static final int buttonAdd = 2131296396;

        /* 2131296397 */
        public static final int buttonAddFirm = 2131296397;

        /* 2131296398 */
        public static final int buttonEnterPOS = 2131296398;

        /* 2131296399 */
        public static final int buttonEnterPOSTaxi = 2131296399;

        /* 2131296400 */
        public static final int buttonEnterPOSTurbo = 2131296400;

        /* 2131296401 */
        public static final int buttonForgetCert = 2131296401;

        /* 2131296402 */
        public static final int buttonLanguageSelect = 2131296402;

        /* 2131296403 */
        public static final int buttonLoadCertHelp = 2131296403;

        /* 2131296404 */
        public static final int buttonLoadCertInvoiceFox = 2131296404;

        /* 2131296405 */
        public static final int buttonLoadCertLocal = 2131296405;

        /* 2131296406 */
        public static final int buttonLocation = 2131296406;

        /* 2131296407 */
        public static final int buttonManageFirm = 2131296407;

        /* 2131296408 */
        public static final int buttonOperator = 2131296408;

        /* 2131296410 */
        public static final int buttonPingServer = 2131296410;

        /* 2131296411 */
        public static final int buttonRemoveAutomation = 2131296411;

        /* 2131296412 */
        public static final int buttonRemoveInvtDoc = 2131296412;

        /* 2131296413 */
        public static final int buttonRemoveNlbSPOS = 2131296413;

        /* 2131296414 */
        public static final int buttonRemoveOTPSPOS = 2131296414;

        /* 2131296415 */
        public static final int buttonRemoveSumUp = 2131296415;

        /* 2131296416 */
        public static final int buttonSave = 2131296416;

        /* 2131296417 */
        public static final int buttonSearch = 2131296417;

        /* 2131296418 */
        public static final int buttonSetupAutomation = 2131296418;

        /* 2131296419 */
        public static final int buttonSetupInvtDoc = 2131296419;

        /* 2131296420 */
        public static final int buttonSetupNlbSPOS = 2131296420;

        /* 2131296421 */
        public static final int buttonSetupOTPSPOS = 2131296421;

        /* 2131296422 */
        public static final int buttonSetupSumUp = 2131296422;

        /* 2131296423 */
        public static final int buttonTestPage = 2131296423;

        /* 2131296424 */
        public static final int buttonTransferred = 2131296424;

        /* 2131296425 */
        public static final int buttonUnregister = 2131296425;

        /* 2131296438 */
        public static final int checkBarcodeMode = 2131296438;

        /* 2131296439 */
        public static final int checkBarcodeQtyEntryMode = 2131296439;

        /* 2131296440 */
        public static final int checkBoxEnableBeepay = 2131296440;

        /* 2131296441 */
        public static final int checkBoxNoFiscalMode = 2131296441;

        /* 2131296442 */
        public static final int checkBoxNoFiscalModeHRFarm = 2131296442;

        /* 2131296443 */
        public static final int checkBoxPOS1SingleScreen = 2131296443;

        /* 2131296444 */
        public static final int checkBoxQROrders = 2131296444;

        /* 2131296445 */
        public static final int checkBoxSumupTapToPay = 2131296445;

        /* 2131296446 */
        public static final int checkBoxTestMode = 2131296446;

        /* 2131296447 */
        public static final int checkBoxThemeLight = 2131296447;

        /* 2131296448 */
        public static final int checkChangePrice = 2131296448;

        /* 2131296449 */
        public static final int checkClosedOnFURS = 2131296449;

        /* 2131296450 */
        public static final int checkEnterTagsDirectly = 2131296450;

        /* 2131296451 */
        public static final int checkItemDisplayMode = 2131296451;

        /* 2131296452 */
        public static final int checkLTagMode = 2131296452;

        /* 2131296453 */
        public static final int checkNetoBrutoPrice = 2131296453;

        /* 2131296454 */
        public static final int checkPrintDeliveryReceiptsByGroups = 2131296454;

        /* 2131296455 */
        public static final int checkScaleMode = 2131296455;

        /* 2131296456 */
        public static final int checkTaxReg = 2131296456;

        /* 2131296457 */
        public static final int checkTemplatesMode = 2131296457;

        /* 2131296458 */
        public static final int checkYearlyDocnumReset = 2131296458;

        /* 2131296467 */
        public static final int close_device_picker = 2131296467;

        /* 2131296473 */
        public static final int connect = 2131296473;

        /* 2131296474 */
        public static final int connect_scale = 2131296474;

        /* 2131296491 */
        public static final int datePicker = 2131296491;

        /* 2131296493 */
        public static final int dayfinal = 2131296493;

        /* 2131296527 */
        public static final int editBankacc = 2131296527;

        /* 2131296528 */
        public static final int editCity = 2131296528;

        /* 2131296529 */
        public static final int editFooter = 2131296529;

        /* 2131296530 */
        public static final int editName = 2131296530;

        /* 2131296531 */
        public static final int editPostal = 2131296531;

        /* 2131296532 */
        public static final int editStreet = 2131296532;

        /* 2131296533 */
        public static final int editTaxId = 2131296533;

        /* 2131296534 */
        public static final int editText1 = 2131296534;

        /* 2131296535 */
        public static final int editTextBillPostToken = 2131296535;

        /* 2131296536 */
        public static final int editTextBillPostUrl = 2131296536;

        /* 2131296537 */
        public static final int editTextDialogUserInput = 2131296537;

        /* 2131296538 */
        public static final int editTextInput = 2131296538;

        /* 2131296539 */
        public static final int editTextInvtCheckToken = 2131296539;

        /* 2131296540 */
        public static final int editTextInvtCheckUrl = 2131296540;

        /* 2131296541 */
        public static final int editTextOderToken = 2131296541;

        /* 2131296542 */
        public static final int editTextOderUrl = 2131296542;

        /* 2131296543 */
        public static final int editTextRewardToken = 2131296543;

        /* 2131296544 */
        public static final int editTextRewardUrl = 2131296544;

        /* 2131296548 */
        public static final int empty = 2131296548;

        /* 2131296549 */
        public static final int emulatorView = 2131296549;

        /* 2131296554 */
        public static final int etAmount = 2131296554;

        /* 2131296555 */
        public static final int etBarcode = 2131296555;

        /* 2131296556 */
        public static final int etDistance = 2131296556;

        /* 2131296557 */
        public static final int etEmail = 2131296557;

        /* 2131296558 */
        public static final int etNumber = 2131296558;

        /* 2131296559 */
        public static final int etPassword = 2131296559;

        /* 2131296560 */
        public static final int etPriceDrive = 2131296560;

        /* 2131296561 */
        public static final int etPriceStart = 2131296561;

        /* 2131296562 */
        public static final int etPriceWait = 2131296562;

        /* 2131296563 */
        public static final int etSearch = 2131296563;

        /* 2131296568 */
        public static final int fieldBarCode = 2131296568;

        /* 2131296569 */
        public static final int fieldBuilding = 2131296569;

        /* 2131296570 */
        public static final int fieldBuildingLbl = 2131296570;

        /* 2131296571 */
        public static final int fieldBuildingSection = 2131296571;

        /* 2131296572 */
        public static final int fieldBuildingSectionLbl = 2131296572;

        /* 2131296573 */
        public static final int fieldCadastral = 2131296573;

        /* 2131296574 */
        public static final int fieldCadastralLbl = 2131296574;

        /* 2131296575 */
        public static final int fieldCity = 2131296575;

        /* 2131296576 */
        public static final int fieldCityLbl = 2131296576;

        /* 2131296577 */
        public static final int fieldCommunity = 2131296577;

        /* 2131296578 */
        public static final int fieldCommunityLbl = 2131296578;

        /* 2131296579 */
        public static final int fieldContent = 2131296579;

        /* 2131296580 */
        public static final int fieldHouseNum = 2131296580;

        /* 2131296581 */
        public static final int fieldHouseNumLbl = 2131296581;

        /* 2131296582 */
        public static final int fieldName = 2131296582;

        /* 2131296583 */
        public static final int fieldPostal = 2131296583;

        /* 2131296584 */
        public static final int fieldPostalLbl = 2131296584;

        /* 2131296585 */
        public static final int fieldPrice = 2131296585;

        /* 2131296586 */
        public static final int fieldRegName = 2131296586;

        /* 2131296587 */
        public static final int fieldStreet = 2131296587;

        /* 2131296588 */
        public static final int fieldStreetLbl = 2131296588;

        /* 2131296589 */
        public static final int fieldTag = 2131296589;

        /* 2131296590 */
        public static final int fieldTax = 2131296590;

        /* 2131296591 */
        public static final int fieldTaxNum = 2131296591;

        /* 2131296608 */
        public static final int formItem = 2131296608;

        /* 2131296609 */
        public static final int formTop = 2131296609;

        /* 2131296630 */
        public static final int ident = 2131296630;

        /* 2131296634 */
        public static final int image = 2131296634;

        /* 2131296635 */
        public static final int imageViewQRCode = 2131296635;

        /* 2131296637 */
        public static final int import_export_data = 2131296637;

        /* 2131296638 */
        public static final int import_items = 2131296638;

        /* 2131296642 */
        public static final int input = 2131296642;

        /* 2131296644 */
        public static final int invtdoc = 2131296644;

        /* 2131296650 */
        public static final int label = 2131296650;

        /* 2131296653 */
        public static final int layoutAutomationIsSetup = 2131296653;

        /* 2131296654 */
        public static final int layoutAutomationSetup = 2131296654;

        /* 2131296655 */
        public static final int layoutInvtDocIsSetup = 2131296655;

        /* 2131296656 */
        public static final int layoutInvtDocSetup = 2131296656;

        /* 2131296657 */
        public static final int layoutLinkToInvoiceFox = 2131296657;

        /* 2131296658 */
        public static final int layoutLoadCert = 2131296658;

        /* 2131296659 */
        public static final int layoutLoadedCert = 2131296659;

        /* 2131296660 */
        public static final int layoutNlbSPOSIsSetup = 2131296660;

        /* 2131296661 */
        public static final int layoutNlbSPOSSetup = 2131296661;

        /* 2131296662 */
        public static final int layoutNlbSPOSTitle = 2131296662;

        /* 2131296663 */
        public static final int layoutOtpSPOSIsSetup = 2131296663;

        /* 2131296664 */
        public static final int layoutOtpSPOSSetup = 2131296664;

        /* 2131296665 */
        public static final int layoutOtpSPOSTitle = 2131296665;

        /* 2131296666 */
        public static final int layoutRegister = 2131296666;

        /* 2131296667 */
        public static final int layoutRegistered = 2131296667;

        /* 2131296668 */
        public static final int layoutSumUpIsSetup = 2131296668;

        /* 2131296669 */
        public static final int layoutSumupSetup = 2131296669;

        /* 2131296670 */
        public static final int layoutSumupTitle = 2131296670;

        /* 2131296671 */
        public static final int layoutText = 2131296671;

        /* 2131296672 */
        public static final int layout_root = 2131296672;

        /* 2131296673 */
        public static final int layout_search = 2131296673;

        /* 2131296681 */
        public static final int list1 = 2131296681;

        /* 2131296682 */
        public static final int list2 = 2131296682;

        /* 2131296685 */
        public static final int llBarcode = 2131296685;

        /* 2131296686 */
        public static final int llPrice = 2131296686;

        /* 2131296687 */
        public static final int load_proposal = 2131296687;

        /* 2131296688 */
        public static final int load_proposal_qr = 2131296688;

        /* 2131296689 */
        public static final int lyPaymentButtons = 2131296689;

        /* 2131296716 */
        public static final int menu_settings = 2131296716;

        /* 2131296751 */
        public static final int name = 2131296751;

        /* 2131296762 */
        public static final int new_devices = 2131296762;

        /* 2131296763 */
        public static final int new_document = 2131296763;

        /* 2131296779 */
        public static final int pager = 2131296779;

        /* 2131296780 */
        public static final int paired_devices = 2131296780;

        /* 2131296793 */
        public static final int ping_furs_server = 2131296793;

        /* 2131296794 */
        public static final int pos2_bills_date_button = 2131296794;

        /* 2131296795 */
        public static final int pos2_tab_content = 2131296795;

        /* 2131296796 */
        public static final int pos2_tabs = 2131296796;

        /* 2131296800 */
        public static final int previewView = 2131296800;

        /* 2131296801 */
        public static final int prgMain = 2131296801;

        /* 2131296802 */
        public static final int price = 2131296802;

        /* 2131296803 */
        public static final int program_settings = 2131296803;

        /* 2131296806 */
        public static final int project = 2131296806;

        /* 2131296807 */
        public static final int qrOverlay = 2131296807;

        /* 2131296808 */
        public static final int qty = 2131296808;

        /* 2131296810 */
        public static final int radio_ninjas = 2131296810;

        /* 2131296811 */
        public static final int radio_pirates = 2131296811;

        /* 2131296814 */
        public static final int register_app = 2131296814;

        /* 2131296822 */
        public static final int sales_report_daily = 2131296822;

        /* 2131296827 */
        public static final int scannerInstructions = 2131296827;

        /* 2131296832 */
        public static final int scrollView = 2131296832;

        /* 2131296861 */
        public static final int set_company = 2131296861;

        /* 2131296868 */
        public static final int show_admin_help = 2131296868;

        /* 2131296869 */
        public static final int show_pocket_help = 2131296869;

        /* 2131296879 */
        public static final int spBills1 = 2131296879;

        /* 2131296880 */
        public static final int spBills2 = 2131296880;

        /* 2131296881 */
        public static final int spPaymentMethod = 2131296881;

        /* 2131296882 */
        public static final int spRates = 2131296882;

        /* 2131296885 */
        public static final int spinner1 = 2131296885;

        /* 2131296886 */
        public static final int spinnerFirm = 2131296886;

        /* 2131296887 */
        public static final int spinnerIdLocation = 2131296887;

        /* 2131296888 */
        public static final int spinnerLocation = 2131296888;

        /* 2131296889 */
        public static final int spinnerPrinters = 2131296889;

        /* 2131296890 */
        public static final int spinnerType = 2131296890;

        /* 2131296907 */
        public static final int status_area = 2131296907;

        /* 2131296913 */
        public static final int tabLayout = 2131296913;

        /* 2131296915 */
        public static final int tabhost1 = 2131296915;

        /* 2131296929 */
        public static final int tagspinner = 2131296929;

        /* 2131296930 */
        public static final int tax = 2131296930;

        /* 2131296931 */
        public static final int tbBarcodeQty = 2131296931;

        /* 2131296932 */
        public static final int tbHidden = 2131296932;

        /* 2131296933 */
        public static final int tbNetBrutto = 2131296933;

        /* 2131296934 */
        public static final int tbWeighted = 2131296934;

        /* 2131296935 */
        public static final int text = 2131296935;

        /* 2131296936 */
        public static final int text1 = 2131296936;

        /* 2131296937 */
        public static final int text2 = 2131296937;

        /* 2131296939 */
        public static final int textFirm = 2131296939;

        /* 2131296944 */
        public static final int textView = 2131296944;

        /* 2131296945 */
        public static final int textView1 = 2131296945;

        /* 2131296946 */
        public static final int textView2 = 2131296946;

        /* 2131296947 */
        public static final int textView4 = 2131296947;

        /* 2131296948 */
        public static final int textViewAppPlanValue = 2131296948;

        /* 2131296949 */
        public static final int textViewBackofficeValue = 2131296949;

        /* 2131296950 */
        public static final int textViewBillCount = 2131296950;

        /* 2131296951 */
        public static final int textViewLastBillSync = 2131296951;

        /* 2131296952 */
        public static final int textViewQROrders = 2131296952;

        /* 2131296953 */
        public static final int textViewRegisterApp = 2131296953;

        /* 2131296954 */
        public static final int textViewTag = 2131296954;

        /* 2131296965 */
        public static final int timePicker1 = 2131296965;

        /* 2131296966 */
        public static final int timet = 2131296966;

        /* 2131296969 */
        public static final int title_left_text = 2131296969;

        /* 2131296970 */
        public static final int title_new_devices = 2131296970;

        /* 2131296971 */
        public static final int title_paired_devices = 2131296971;

        /* 2131296972 */
        public static final int title_right_text = 2131296972;

        /* 2131296974 */
        public static final int to_inventory_doc = 2131296974;

        /* 2131296976 */
        public static final int toggle_order_api_checking = 2131296976;

        /* 2131296977 */
        public static final int toolbar = 2131296977;

        /* 2131296989 */
        public static final int tvAlternativeNotification = 2131296989;

        /* 2131296990 */
        public static final int tvInfo = 2131296990;

        /* 2131296991 */
        public static final int tvMoreFunctionalities = 2131296991;

        /* 2131296992 */
        public static final int tvOperator = 2131296992;

        /* 2131296993 */
        public static final int tvOperator1 = 2131296993;

        /* 2131296994 */
        public static final int tvPrice = 2131296994;

        /* 2131296995 */
        public static final int tvProgress = 2131296995;

        /* 2131296996 */
        public static final int tvProposalWaitingNotification = 2131296996;

        /* 2131296997 */
        public static final int tvStatusMsg = 2131296997;

        /* 2131296998 */
        public static final int tvStatusMsg1 = 2131296998;

        /* 2131296999 */
        public static final int tvSumupTapToPayHint = 2131296999;

        /* 2131297000 */
        public static final int tvUnfiscalizedNotification = 2131297000;

        /* 2131297001 */
        public static final int tvVersion = 2131297001;

        /* 2131297002 */
        public static final int tvWait = 2131297002;

        /* 2131297003 */
        public static final int txtDiscount = 2131297003;

        /* 2131297004 */
        public static final int txtIndex = 2131297004;

        /* 2131297005 */
        public static final int txtName = 2131297005;

        /* 2131297006 */
        public static final int txtPrice = 2131297006;

        /* 2131297007 */
        public static final int txtQty = 2131297007;

        /* 2131297008 */
        public static final int txtText = 2131297008;

        /* 2131297009 */
        public static final int txtToPay = 2131297009;

        /* 2131297010 */
        public static final int txtToPayStill = 2131297010;

        /* 2131297025 */
        public static final int webv = 2131297025;

        /* 2131297031 */
        public static final int work_buttonArea = 2131297031;

        /* 2131297032 */
        public static final int work_buttonArea2 = 2131297032;

        /* 2131297033 */
        public static final int work_formArea = 2131297033;
    }

    public static final class layout {
        private layout() {}

        /* 2131492892 */
        public static final int activity_account = 2131492892;

        /* 2131492893 */
        public static final int activity_admin = 2131492893;

        /* 2131492894 */
        public static final int activity_admin__material = 2131492894;

        /* 2131492895 */
        public static final int activity_device_list = 2131492895;

        /* 2131492896 */
        public static final int activity_do_bill_templates = 2131492896;

        /* 2131492897 */
        public static final int activity_firebase_result = 2131492897;

        /* 2131492898 */
        public static final int activity_firm = 2131492898;

        /* 2131492899 */
        public static final int activity_firm_data = 2131492899;

        /* 2131492900 */
        public static final int activity_firm_operator = 2131492900;

        /* 2131492901 */
        public static final int activity_firm_operator_material = 2131492901;

        /* 2131492902 */
        public static final int activity_firm_settings = 2131492902;

        /* 2131492903 */
        public static final int activity_front = 2131492903;

        /* 2131492904 */
        public static final int activity_location = 2131492904;

        /* 2131492905 */
        public static final int activity_payment_method = 2131492905;

        /* 2131492906 */
        public static final int activity_pos1 = 2131492906;

        /* 2131492907 */
        public static final int activity_pos1_cart = 2131492907;

        /* 2131492908 */
        public static final int activity_pos1_payment = 2131492908;

        /* 2131492909 */
        public static final int activity_pos1_shop = 2131492909;

        /* 2131492910 */
        public static final int activity_pos1_singlescreen = 2131492910;

        /* 2131492911 */
        public static final int activity_pos1_taxi = 2131492911;

        /* 2131492912 */
        public static final int activity_pos2_bills = 2131492912;

        /* 2131492913 */
        public static final int activity_pos2_company = 2131492913;

        /* 2131492914 */
        public static final int activity_pos2_fragments = 2131492914;

        /* 2131492915 */
        public static final int activity_pos2_item = 2131492915;

        /* 2131492916 */
        public static final int activity_pos2_reports = 2131492916;

        /* 2131492917 */
        public static final int activity_pos2_setup = 2131492917;

        /* 2131492918 */
        public static final int activity_pos2_taxi_rates = 2131492918;

        /* 2131492919 */
        public static final int activity_qr_scanner = 2131492919;

        /* 2131492920 */
        public static final int activity_refiscalize_bills = 2131492920;

        /* 2131492921 */
        public static final int activity_register = 2131492921;

        /* 2131492922 */
        public static final int activity_sum_up_result = 2131492922;

        /* 2131492923 */
        public static final int activity_tag = 2131492923;

        /* 2131492924 */
        public static final int activity_template = 2131492924;

        /* 2131492925 */
        public static final int activity_work_old = 2131492925;

        /* 2131492927 */
        public static final int custom_title = 2131492927;

        /* 2131492928 */
        public static final int custom_title_dialog_box = 2131492928;

        /* 2131492944 */
        public static final int device_list = 2131492944;

        /* 2131492945 */
        public static final int device_name = 2131492945;

        /* 2131492946 */
        public static final int dialog_automation_setup = 2131492946;

        /* 2131492947 */
        public static final int dialog_bill_b = 2131492947;

        /* 2131492948 */
        public static final int dialog_image = 2131492948;

        /* 2131492949 */
        public static final int dialog_input = 2131492949;

        /* 2131492950 */
        public static final int dialog_input_field = 2131492950;

        /* 2131492951 */
        public static final int dialog_input_password = 2131492951;

        /* 2131492952 */
        public static final int dialog_list_item = 2131492952;

        /* 2131492953 */
        public static final int dialog_password = 2131492953;

        /* 2131492954 */
        public static final int dialog_qr_code = 2131492954;

        /* 2131492955 */
        public static final int dialog_txt_image = 2131492955;

        /* 2131492956 */
        public static final int dialog_txt_img_txt = 2131492956;

        /* 2131492957 */
        public static final int dialog_txt_only = 2131492957;

        /* 2131492958 */
        public static final int dialog_view_bill_print = 2131492958;

        /* 2131492959 */
        public static final int fragment_pos2_bills_preview = 2131492959;

        /* 2131492965 */
        public static final int main = 2131492965;

        /* 2131492980 */
        public static final int message = 2131492980;

        /* 2131493013 */
        public static final int my_spinner_item = 2131493013;

        /* 2131493024 */
        public static final int table_spinner_item = 2131493024;

        /* 2131493025 */
        public static final int term_activity = 2131493025;

        /* 2131493026 */
        public static final int view_bill_to_template_dialog = 2131493026;

        /* 2131493027 */
        public static final int view_bills = 2131493027;

        /* 2131493028 */
        public static final int view_date_picker_dialog = 2131493028;

        /* 2131493029 */
        public static final int view_days_row = 2131493029;

        /* 2131493030 */
        public static final int view_item_row = 2131493030;

        /* 2131493031 */
        public static final int view_list_items = 2131493031;

        /* 2131493032 */
        public static final int view_listitem_recipe = 2131493032;

        /* 2131493033 */
        public static final int view_oauth2 = 2131493033;

        /* 2131493034 */
        public static final int view_payments = 2131493034;

        /* 2131493035 */
        public static final int view_project = 2131493035;

        /* 2131493036 */
        public static final int view_projects = 2131493036;

        /* 2131493037 */
        public static final int view_prompt = 2131493037;

        /* 2131493038 */
        public static final int view_sales_location = 2131493038;

        /* 2131493039 */
        public static final int view_tablerow_recipe = 2131493039;
    }

    public static final class menu {
        private menu() {}

        /* 2131623936 */
        public static final int activity_main = 2131623936;

        /* 2131623937 */
        public static final int option_menu = 2131623937;

        /* 2131623938 */
        public static final int option_menu_bills = 2131623938;

        /* 2131623939 */
        public static final int option_menu_front = 2131623939;

        /* 2131623940 */
        public static final int option_menu_items = 2131623940;
    }

    public static final class string {
        private string() {}

        /* 2131820544 */
        public static final int DBX_APP_KEY = 2131820544;

        /* 2131820572 */
        public static final int active_company = 2131820572;

        /* 2131820573 */
        public static final int active_location = 2131820573;

        /* 2131820574 */
        public static final int add = 2131820574;

        /* 2131820575 */
        public static final int add_company = 2131820575;

        /* 2131820576 */
        public static final int add_description = 2131820576;

        /* 2131820577 */
        public static final int add_description_btn = 2131820577;

        /* 2131820578 */
        public static final int add_table = 2131820578;

        /* 2131820579 */
        public static final int added_format = 2131820579;

        /* 2131820580 */
        public static final int added_item_format = 2131820580;

        /* 2131820581 */
        public static final int additional_description = 2131820581;

        /* 2131820582 */
        public static final int additional_description_label = 2131820582;

        /* 2131820583 */
        public static final int additional_features = 2131820583;

        /* 2131820584 */
        public static final int additional_features_title = 2131820584;

        /* 2131820585 */
        public static final int admin_enabled = 2131820585;

        /* 2131820586 */
        public static final int alert_dialog_no = 2131820586;

        /* 2131820587 */
        public static final int alert_dialog_no_bt = 2131820587;

        /* 2131820588 */
        public static final int alert_dialog_ok = 2131820588;

        /* 2131820589 */
        public static final int alert_dialog_turn_on_bt = 2131820589;

        /* 2131820590 */
        public static final int alert_dialog_warning_title = 2131820590;

        /* 2131820591 */
        public static final int alert_dialog_yes = 2131820591;

        /* 2131820592 */
        public static final int allow = 2131820592;

        /* 2131820593 */
        public static final int amount_is_zero = 2131820593;

        /* 2131820595 */
        public static final int app_name = 2131820595;

        /* 2131820596 */
        public static final int app_password = 2131820596;

        /* 2131820598 */
        public static final int appearance = 2131820598;

        /* 2131820599 */
        public static final int appearance_change_info = 2131820599;

        /* 2131820600 */
        public static final int automation = 2131820600;

        /* 2131820601 */
        public static final int automation_active = 2131820601;

        /* 2131820602 */
        public static final int automation_info = 2131820602;

        /* 2131820603 */
        public static final int back = 2131820603;

        /* 2131820604 */
        public static final int backoffice = 2131820604;

        /* 2131820605 */
        public static final int backup = 2131820605;

        /* 2131820606 */
        public static final int backup_error = 2131820606;

        /* 2131820607 */
        public static final int backup_service_not_connected = 2131820607;

        /* 2131820608 */
        public static final int backup_to_storage = 2131820608;

        /* 2131820609 */
        public static final int barcode = 2131820609;

        /* 2131820610 */
        public static final int barcode_label = 2131820610;

        /* 2131820611 */
        public static final int barcode_qty = 2131820611;

        /* 2131820612 */
        public static final int barcode_qty_label = 2131820612;

        /* 2131820613 */
        public static final int beepay = 2131820613;

        /* 2131820614 */
        public static final int beepay_install_message = 2131820614;

        /* 2131820615 */
        public static final int beepay_install_title = 2131820615;

        /* 2131820616 */
        public static final int beepay_not_installed = 2131820616;

        /* 2131820617 */
        public static final int beepay_payment_cancelled = 2131820617;

        /* 2131820618 */
        public static final int bill_already_finalized = 2131820618;

        /* 2131820619 */
        public static final int bill_amount = 2131820619;

        /* 2131820620 */
        public static final int bill_data_publish = 2131820620;

        /* 2131820621 */
        public static final int bill_data_publish_label = 2131820621;

        /* 2131820622 */
        public static final int bill_without_eor_confirm = 2131820622;

        /* 2131820623 */
        public static final int bills_last_30_days = 2131820623;

        /* 2131820624 */
        public static final int bills_not_synced = 2131820624;

        /* 2131820625 */
        public static final int bills_without_eor_1 = 2131820625;

        /* 2131820626 */
        public static final int bills_without_eor_2_4 = 2131820626;

        /* 2131820627 */
        public static final int bills_without_eor_5_plus = 2131820627;

        /* 2131820628 */
        public static final int bluetooth_not_available = 2131820628;

        /* 2131820635 */
        public static final int bt_device_pairing_hint = 2131820635;

        /* 2131820636 */
        public static final int building_number = 2131820636;

        /* 2131820637 */
        public static final int building_number_label = 2131820637;

        /* 2131820638 */
        public static final int building_section = 2131820638;

        /* 2131820639 */
        public static final int building_section_label = 2131820639;

        /* 2131820640 */
        public static final int button_scan = 2131820640;

        /* 2131820641 */
        public static final int cadastral_number = 2131820641;

        /* 2131820642 */
        public static final int cadastral_number_label = 2131820642;

        /* 2131820643 */
        public static final int cancel = 2131820643;

        /* 2131820644 */
        public static final int cannot_confirm_test_location = 2131820644;

        /* 2131820645 */
        public static final int cebelca_biz_access = 2131820645;

        /* 2131820646 */
        public static final int cebelca_biz_access_title = 2131820646;

        /* 2131820647 */
        public static final int cebelca_connection = 2131820647;

        /* 2131820648 */
        public static final int cebelca_connection_info = 2131820648;

        /* 2131820649 */
        public static final int cebelca_invoices = 2131820649;

        /* 2131820650 */
        public static final int cebelca_login = 2131820650;

        /* 2131820651 */
        public static final int cebelca_work_orders = 2131820651;

        /* 2131820652 */
        public static final int certificate_expires = 2131820652;

        /* 2131820653 */
        public static final int changed_format = 2131820653;

        /* 2131820657 */
        public static final int check_internet = 2131820657;

        /* 2131820658 */
        public static final int check_plan = 2131820658;

        /* 2131820659 */
        public static final int checkmark_symbol = 2131820659;

        /* 2131820660 */
        public static final int city = 2131820660;

        /* 2131820661 */
        public static final int clear = 2131820661;

        /* 2131820663 */
        public static final int close = 2131820663;

        /* 2131820664 */
        public static final int close_and_print = 2131820664;

        /* 2131820665 */
        public static final int close_day_and_print = 2131820665;

        /* 2131820666 */
        public static final int close_location_permanently = 2131820666;

        /* 2131820667 */
        public static final int close_yesterday = 2131820667;

        /* 2131820686 */
        public static final int community = 2131820686;

        /* 2131820687 */
        public static final int company_name = 2131820687;

        /* 2131820688 */
        public static final int confirm = 2131820688;

        /* 2131820689 */
        public static final int confirm_at_furs = 2131820689;

        /* 2131820690 */
        public static final int confirm_at_tax = 2131820690;

        /* 2131820691 */
        public static final int confirm_close_location = 2131820691;

        /* 2131820692 */
        public static final int confirm_delete = 2131820692;

        /* 2131820693 */
        public static final int confirm_delete_all_items = 2131820693;

        /* 2131820694 */
        public static final int confirm_delete_orphan_items = 2131820694;

        /* 2131820695 */
        public static final int confirm_import_database = 2131820695;

        /* 2131820696 */
        public static final int confirm_overwrite_database = 2131820696;

        /* 2131820697 */
        public static final int confirm_remove_certificate = 2131820697;

        /* 2131820698 */
        public static final int confirm_unlink_cebelca = 2131820698;

        /* 2131820699 */
        public static final int confirmed = 2131820699;

        /* 2131820700 */
        public static final int connect = 2131820700;

        /* 2131820701 */
        public static final int connect_account = 2131820701;

        /* 2131820702 */
        public static final int connect_bt_device_title = 2131820702;

        /* 2131820703 */
        public static final int connect_dropbox = 2131820703;

        /* 2131820704 */
        public static final int connect_gdrive = 2131820704;

        /* 2131820705 */
        public static final int connect_koofr = 2131820705;

        /* 2131820706 */
        public static final int connect_program = 2131820706;

        /* 2131820707 */
        public static final int connect_scale = 2131820707;

        /* 2131820708 */
        public static final int connect_sumup_first = 2131820708;

        /* 2131820709 */
        public static final int connect_to_account = 2131820709;

        /* 2131820710 */
        public static final int connect_with_access = 2131820710;

        /* 2131820711 */
        public static final int connected_success = 2131820711;

        /* 2131820712 */
        public static final int connected_to = 2131820712;

        /* 2131820713 */
        public static final int connection_failed = 2131820713;

        /* 2131820714 */
        public static final int connection_lost = 2131820714;

        /* 2131820715 */
        public static final int connection_success = 2131820715;

        /* 2131820716 */
        public static final int continue_btn = 2131820716;

        /* 2131820717 */
        public static final int create_backup_dropbox = 2131820717;

        /* 2131820718 */
        public static final int create_backup_gdrive = 2131820718;

        /* 2131820719 */
        public static final int create_backup_koofr = 2131820719;

        /* 2131820720 */
        public static final int current_bill_empty = 2131820720;

        /* 2131820721 */
        public static final int current_bill_is_empty = 2131820721;

        /* 2131820722 */
        public static final int daily = 2131820722;

        /* 2131820723 */
        public static final int daily_report = 2131820723;

        /* 2131820724 */
        public static final int data_exported_to = 2131820724;

        /* 2131820725 */
        public static final int database_imported_restart = 2131820725;

        /* 2131820726 */
        public static final int date_amount_placeholder = 2131820726;

        /* 2131820727 */
        public static final int date_warning = 2131820727;

        /* 2131820728 */
        public static final int dav_na_blagajna = 2131820728;

        /* 2131820729 */
        public static final int day_already_finalized = 2131820729;

        /* 2131820730 */
        public static final int db_file_not_exist = 2131820730;

        /* 2131820731 */
        public static final int default_value_color_preference = 2131820731;

        /* 2131820732 */
        public static final int default_value_controlkey_preference = 2131820732;

        /* 2131820733 */
        public static final int default_value_fontsize_preference = 2131820733;

        /* 2131820734 */
        public static final int default_value_localecho_preference = 2131820734;

        /* 2131820735 */
        public static final int default_web_client_id = 2131820735;

        /* 2131820736 */
        public static final int delete = 2131820736;

        /* 2131820737 */
        public static final int deleted_format = 2131820737;

        /* 2131820738 */
        public static final int delivery_notes = 2131820738;

        /* 2131820739 */
        public static final int delivery_notes_active = 2131820739;

        /* 2131820740 */
        public static final int delivery_notes_info = 2131820740;

        /* 2131820741 */
        public static final int dialog_title_color_preference = 2131820741;

        /* 2131820742 */
        public static final int dialog_title_controlkey_preference = 2131820742;

        /* 2131820743 */
        public static final int dialog_title_fontsize_preference = 2131820743;

        /* 2131820744 */
        public static final int digital_certificate = 2131820744;

        /* 2131820745 */
        public static final int digital_certificate_info = 2131820745;

        /* 2131820746 */
        public static final int digitalno_potrdilo_je_nalo_eno = 2131820746;

        /* 2131820747 */
        public static final int disable_admin = 2131820747;

        /* 2131820748 */
        public static final int disconnect = 2131820748;

        /* 2131820749 */
        public static final int disconnect_connection = 2131820749;

        /* 2131820750 */
        public static final int disconnect_dropbox = 2131820750;

        /* 2131820751 */
        public static final int disconnect_gdrive = 2131820751;

        /* 2131820752 */
        public static final int disconnect_koofr = 2131820752;

        /* 2131820753 */
        public static final int discount_pct_label = 2131820753;

        /* 2131820754 */
        public static final int discount_percent = 2131820754;

        /* 2131820755 */
        public static final int doc_number_error = 2131820755;

        /* 2131820756 */
        public static final int done = 2131820756;

        /* 2131820757 */
        public static final int dots_placeholder = 2131820757;

        /* 2131820758 */
        public static final int driver = 2131820758;

        /* 2131820759 */
        public static final int edit = 2131820759;

        /* 2131820760 */
        public static final int edit_company = 2131820760;

        /* 2131820761 */
        public static final int email = 2131820761;

        /* 2131820762 */
        public static final int email_address = 2131820762;

        /* 2131820763 */
        public static final int enable = 2131820763;

        /* 2131820764 */
        public static final int enable_admin = 2131820764;

        /* 2131820765 */
        public static final int enable_barcode_cb = 2131820765;

        /* 2131820766 */
        public static final int enable_barcode_qty_cb = 2131820766;

        /* 2131820767 */
        public static final int enable_barcode_qty_entry = 2131820767;

        /* 2131820768 */
        public static final int enable_barcode_reader = 2131820768;

        /* 2131820769 */
        public static final int enable_beepay = 2131820769;

        /* 2131820770 */
        public static final int enable_net_price = 2131820770;

        /* 2131820771 */
        public static final int enable_net_price_cb = 2131820771;

        /* 2131820772 */
        public static final int enable_price_change = 2131820772;

        /* 2131820773 */
        public static final int enable_price_change_cb = 2131820773;

        /* 2131820774 */
        public static final int enter_admin_password = 2131820774;

        /* 2131820775 */
        public static final int enter_amount = 2131820775;

        /* 2131820776 */
        public static final int enter_amount_btn = 2131820776;

        /* 2131820777 */
        public static final int enter_code = 2131820777;

        /* 2131820778 */
        public static final int enter_company_name = 2131820778;

        /* 2131820779 */
        public static final int enter_distance = 2131820779;

        /* 2131820780 */
        public static final int enter_distance_btn = 2131820780;

        /* 2131820781 */
        public static final int enter_nlb_pin = 2131820781;

        /* 2131820782 */
        public static final int enter_number = 2131820782;

        /* 2131820783 */
        public static final int enter_settings_first = 2131820783;

        /* 2131820784 */
        public static final int enter_sumup_id = 2131820784;

        /* 2131820785 */
        public static final int enter_table = 2131820785;

        /* 2131820786 */
        public static final int enter_table_number = 2131820786;

        /* 2131820787 */
        public static final int enter_tables_direct_cb = 2131820787;

        /* 2131820788 */
        public static final int enter_tables_directly = 2131820788;

        /* 2131820789 */
        public static final int enter_warehouse = 2131820789;

        /* 2131820792 */
        public static final int error_occurred = 2131820792;

        /* 2131820793 */
        public static final int export_more_to_dropbox = 2131820793;

        /* 2131820794 */
        public static final int export_to_dropbox = 2131820794;

        /* 2131820798 */
        public static final int fare_per_km = 2131820798;

        /* 2131820799 */
        public static final int fare_per_km_label = 2131820799;

        /* 2131820801 */
        public static final int file_export_error = 2131820801;

        /* 2131820802 */
        public static final int file_exported_dropbox = 2131820802;

        /* 2131820803 */
        public static final int file_not_found = 2131820803;

        /* 2131820804 */
        public static final int file_saved_downloads = 2131820804;

        /* 2131820805 */
        public static final int find = 2131820805;

        /* 2131820806 */
        public static final int firebase_database_url = 2131820806;

        /* 2131820807 */
        public static final int fiscal_pos = 2131820807;

        /* 2131820808 */
        public static final int fiscal_warning = 2131820808;

        /* 2131820809 */
        public static final int fixing_firm_id = 2131820809;

        /* 2131820810 */
        public static final int footer_text = 2131820810;

        /* 2131820811 */
        public static final int from_bill = 2131820811;

        /* 2131820812 */
        public static final int gcm_defaultSenderId = 2131820812;

        /* 2131820813 */
        public static final int gdrive_failed = 2131820813;

        /* 2131820814 */
        public static final int gdrive_info = 2131820814;

        /* 2131820815 */
        public static final int gdrive_success = 2131820815;

        /* 2131820816 */
        public static final int general_preferences = 2131820816;

        /* 2131820817 */
        public static final int google_api_key = 2131820817;

        /* 2131820818 */
        public static final int google_app_id = 2131820818;

        /* 2131820819 */
        public static final int google_crash_reporting_api_key = 2131820819;

        /* 2131820820 */
        public static final int google_storage_bucket = 2131820820;

        /* 2131820821 */
        public static final int gross = 2131820821;

        /* 2131820822 */
        public static final int hello_world = 2131820822;

        /* 2131820823 */
        public static final int help_backup = 2131820823;

        /* 2131820824 */
        public static final int help_business_location = 2131820824;

        /* 2131820825 */
        public static final int help_company_data = 2131820825;

        /* 2131820826 */
        public static final int help_digital_cert = 2131820826;

        /* 2131820827 */
        public static final int help_dropbox_export = 2131820827;

        /* 2131820828 */
        public static final int help_printer_pairing = 2131820828;

        /* 2131820829 */
        public static final int help_printing = 2131820829;

        /* 2131820830 */
        public static final int help_salespeople = 2131820830;

        /* 2131820832 */
        public static final int hide_item = 2131820832;

        /* 2131820833 */
        public static final int hide_item_cb = 2131820833;

        /* 2131820834 */
        public static final int house_number = 2131820834;

        /* 2131820835 */
        public static final int house_number_label = 2131820835;

        /* 2131820836 */
        public static final int hr_farm_info = 2131820836;

        /* 2131820837 */
        public static final int iban_optional = 2131820837;

        /* 2131820839 */
        public static final int immovable_premises = 2131820839;

        /* 2131820840 */
        public static final int import_from_cebelca = 2131820840;

        /* 2131820841 */
        public static final int import_from_storage = 2131820841;

        /* 2131820842 */
        public static final int import_instructions = 2131820842;

        /* 2131820843 */
        public static final int incorrect_code = 2131820843;

        /* 2131820844 */
        public static final int install = 2131820844;

        /* 2131820845 */
        public static final int inventory_check = 2131820845;

        /* 2131820846 */
        public static final int inventory_check_label = 2131820846;

        /* 2131820847 */
        public static final int issue_bill = 2131820847;

        /* 2131820848 */
        public static final int item_not_current_bill = 2131820848;

        /* 2131820850 */
        public static final int items = 2131820850;

        /* 2131820851 */
        public static final int keyboard_preferences = 2131820851;

        /* 2131820852 */
        public static final int kilometers = 2131820852;

        /* 2131820853 */
        public static final int kilometers_label = 2131820853;

        /* 2131820854 */
        public static final int koofr_app_password = 2131820854;

        /* 2131820855 */
        public static final int koofr_app_password_info = 2131820855;

        /* 2131820856 */
        public static final int koofr_info = 2131820856;

        /* 2131820857 */
        public static final int language = 2131820857;

        /* 2131820858 */
        public static final int language_change_restart = 2131820858;

        /* 2131820859 */
        public static final int language_english = 2131820859;

        /* 2131820860 */
        public static final int language_select = 2131820860;

        /* 2131820861 */
        public static final int language_slovenian = 2131820861;

        /* 2131820862 */
        public static final int language_system = 2131820862;

        /* 2131820863 */
        public static final int last_backup_ = 2131820863;

        /* 2131820864 */
        public static final int letters_numbers_only = 2131820864;

        /* 2131820865 */
        public static final int light_theme = 2131820865;

        /* 2131820866 */
        public static final int load_proposal = 2131820866;

        /* 2131820867 */
        public static final int location_code_label = 2131820867;

        /* 2131820868 */
        public static final int location_code_placeholder = 2131820868;

        /* 2131820869 */
        public static final int location_internal_code = 2131820869;

        /* 2131820870 */
        public static final int location_not_confirmed = 2131820870;

        /* 2131820871 */
        public static final int location_not_entered_or_confirmed = 2131820871;

        /* 2131820887 */
        public static final int make_invtdoc = 2131820887;

        /* 2131820910 */
        public static final int menu_dots = 2131820910;

        /* 2131820911 */
        public static final int menu_settings = 2131820911;

        /* 2131820912 */
        public static final int minus_five_pct = 2131820912;

        /* 2131820913 */
        public static final int minus_one = 2131820913;

        /* 2131820914 */
        public static final int monthly = 2131820914;

        /* 2131820915 */
        public static final int months = 2131820915;

        /* 2131820978 */
        public static final int name = 2131820978;

        /* 2131820979 */
        public static final int nest_items_cb = 2131820979;

        /* 2131820980 */
        public static final int nest_items_in_groups = 2131820980;

        /* 2131820981 */
        public static final int new_entry = 2131820981;

        /* 2131820982 */
        public static final int new_item = 2131820982;

        /* 2131820983 */
        public static final int new_method = 2131820983;

        /* 2131820984 */
        public static final int new_tag = 2131820984;

        /* 2131820985 */
        public static final int next = 2131820985;

        /* 2131820986 */
        public static final int nlb_active = 2131820986;

        /* 2131820987 */
        public static final int nlb_info = 2131820987;

        /* 2131820988 */
        public static final int nlb_smart_pos = 2131820988;

        /* 2131820989 */
        public static final int no = 2131820989;

        /* 2131820990 */
        public static final int no_backup_was_yet_made = 2131820990;

        /* 2131820991 */
        public static final int no_bills_on_day = 2131820991;

        /* 2131820992 */
        public static final int no_bills_selected_day = 2131820992;

        /* 2131820993 */
        public static final int no_company_record = 2131820993;

        /* 2131820994 */
        public static final int no_fiscal_associations = 2131820994;

        /* 2131820995 */
        public static final int no_fiscal_hr_farm = 2131820995;

        /* 2131820996 */
        public static final int no_fiscal_info = 2131820996;

        /* 2131820997 */
        public static final int no_fiscal_mode = 2131820997;

        /* 2131820998 */
        public static final int no_location_configured = 2131820998;

        /* 2131820999 */
        public static final int no_location_record = 2131820999;

        /* 2131821000 */
        public static final int no_sales_in_period = 2131821000;

        /* 2131821001 */
        public static final int no_sales_selected_period = 2131821001;

        /* 2131821002 */
        public static final int no_spaces = 2131821002;

        /* 2131821003 */
        public static final int none_found = 2131821003;

        /* 2131821004 */
        public static final int none_paired = 2131821004;

        /* 2131821005 */
        public static final int not_connected = 2131821005;

        /* 2131821006 */
        public static final int not_registered_message = 2131821006;

        /* 2131821007 */
        public static final int note = 2131821007;

        /* 2131821008 */
        public static final int notification = 2131821008;

        /* 2131821009 */
        public static final int ok_btn = 2131821009;

        /* 2131821010 */
        public static final int online_orders_waiting_1 = 2131821010;

        /* 2131821011 */
        public static final int online_orders_waiting_2 = 2131821011;

        /* 2131821012 */
        public static final int online_orders_waiting_plural = 2131821012;

        /* 2131821013 */
        public static final int only_digits_letter = 2131821013;

        /* 2131821014 */
        public static final int only_this_bill = 2131821014;

        /* 2131821015 */
        public static final int only_this_bill_cb = 2131821015;

        /* 2131821016 */
        public static final int operator_tax_id = 2131821016;

        /* 2131821017 */
        public static final int order_retrieval = 2131821017;

        /* 2131821018 */
        public static final int order_retrieval_label = 2131821018;

        /* 2131821019 */
        public static final int otp_active = 2131821019;

        /* 2131821020 */
        public static final int otp_info = 2131821020;

        /* 2131821021 */
        public static final int otp_smart_pos = 2131821021;

        /* 2131821022 */
        public static final int password = 2131821022;

        /* 2131821028 */
        public static final int payment_amount = 2131821028;

        /* 2131821029 */
        public static final int pdf_bill_subject = 2131821029;

        /* 2131821030 */
        public static final int pdf_share_failed = 2131821030;

        /* 2131821031 */
        public static final int permanently_close_location = 2131821031;

        /* 2131821032 */
        public static final int placeholder_dash = 2131821032;

        /* 2131821033 */
        public static final int plan_mini = 2131821033;

        /* 2131821034 */
        public static final int plan_plus = 2131821034;

        /* 2131821035 */
        public static final int plus_five_pct = 2131821035;

        /* 2131821036 */
        public static final int plus_one = 2131821036;

        /* 2131821037 */
        public static final int point_camera_qr = 2131821037;

        /* 2131821038 */
        public static final int point_of_sales = 2131821038;

        /* 2131821039 */
        public static final int pos2_bills_actions_pending = 2131821039;

        /* 2131821040 */
        public static final int pos2_bills_more_actions_legacy = 2131821040;

        /* 2131821041 */
        public static final int pos2_bills_preview_warning = 2131821041;

        /* 2131821042 */
        public static final int pos2_migration_pending = 2131821042;

        /* 2131821043 */
        public static final int pos_hr = 2131821043;

        /* 2131821044 */
        public static final int pos_turbo = 2131821044;

        /* 2131821045 */
        public static final int pos_turbo_title = 2131821045;

        /* 2131821046 */
        public static final int post_name = 2131821046;

        /* 2131821047 */
        public static final int post_name_label = 2131821047;

        /* 2131821048 */
        public static final int postal_code = 2131821048;

        /* 2131821049 */
        public static final int preferences = 2131821049;

        /* 2131821050 */
        public static final int print = 2131821050;

        /* 2131821051 */
        public static final int print_and_close = 2131821051;

        /* 2131821052 */
        public static final int print_and_finish = 2131821052;

        /* 2131821053 */
        public static final int print_copy = 2131821053;

        /* 2131821054 */
        public static final int print_delivery_by_groups = 2131821054;

        /* 2131821055 */
        public static final int print_delivery_groups_cb = 2131821055;

        /* 2131821056 */
        public static final int print_receipt = 2131821056;

        /* 2131821057 */
        public static final int print_report = 2131821057;

        /* 2131821058 */
        public static final int printer_connected_finalize = 2131821058;

        /* 2131821059 */
        public static final int printer_not_connected = 2131821059;

        /* 2131821060 */
        public static final int printer_not_connected_connect_first = 2131821060;

        /* 2131821061 */
        public static final int printer_not_connected_create_delivery = 2131821061;

        /* 2131821062 */
        public static final int printer_not_connected_finalize = 2131821062;

        /* 2131821063 */
        public static final int printer_not_connected_show_screen = 2131821063;

        /* 2131821064 */
        public static final int printer_type = 2131821064;

        /* 2131821065 */
        public static final int printer_type_label = 2131821065;

        /* 2131821066 */
        public static final int prodajalec = 2131821066;

        /* 2131821067 */
        public static final int product_price = 2131821067;

        /* 2131821068 */
        public static final int product_price_label = 2131821068;

        /* 2131821069 */
        public static final int program_je_povezan_z_ebelca_biz_dostopom = 2131821069;

        /* 2131821070 */
        public static final int program_settings = 2131821070;

        /* 2131821071 */
        public static final int program_version = 2131821071;

        /* 2131821072 */
        public static final int project_id = 2131821072;

        /* 2131821073 */
        public static final int prostor_blagajna = 2131821073;

        /* 2131821074 */
        public static final int qr_forwarding = 2131821074;

        /* 2131821075 */
        public static final int qr_forwarding_info = 2131821075;

        /* 2131821076 */
        public static final int quantity = 2131821076;

        /* 2131821077 */
        public static final int quantity_label = 2131821077;

        /* 2131821078 */
        public static final int rate = 2131821078;

        /* 2131821079 */
        public static final int rate_label = 2131821079;

        /* 2131821080 */
        public static final int refreshing = 2131821080;

        /* 2131821081 */
        public static final int register_at_furs = 2131821081;

        /* 2131821082 */
        public static final int register_code_label = 2131821082;

        /* 2131821083 */
        public static final int register_internal_code = 2131821083;

        /* 2131821084 */
        public static final int remove_automation = 2131821084;

        /* 2131821085 */
        public static final int remove_certificate = 2131821085;

        /* 2131821086 */
        public static final int remove_connection = 2131821086;

        /* 2131821087 */
        public static final int remove_setting = 2131821087;

        /* 2131821088 */
        public static final int required_data = 2131821088;

        /* 2131821089 */
        public static final int required_field = 2131821089;

        /* 2131821090 */
        public static final int resend = 2131821090;

        /* 2131821091 */
        public static final int resend_btn = 2131821091;

        /* 2131821092 */
        public static final int rewards = 2131821092;

        /* 2131821093 */
        public static final int rewards_label = 2131821093;

        /* 2131821094 */
        public static final int run = 2131821094;

        /* 2131821095 */
        public static final int sales_by_items = 2131821095;

        /* 2131821096 */
        public static final int sales_by_months = 2131821096;

        /* 2131821097 */
        public static final int sales_by_operators = 2131821097;

        /* 2131821098 */
        public static final int sales_report = 2131821098;

        /* 2131821099 */
        public static final int salesperson_no_name = 2131821099;

        /* 2131821100 */
        public static final int salesperson_sample_tax_id = 2131821100;

        /* 2131821101 */
        public static final int sample_tax_id_warning = 2131821101;

        /* 2131821102 */
        public static final int save = 2131821102;

        /* 2131821103 */
        public static final int save_settings = 2131821103;

        /* 2131821104 */
        public static final int scale_connection_lost = 2131821104;

        /* 2131821105 */
        public static final int scan_qr_code = 2131821105;

        /* 2131821106 */
        public static final int scanning = 2131821106;

        /* 2131821107 */
        public static final int sd_card_not_readable = 2131821107;

        /* 2131821108 */
        public static final int search = 2131821108;

        /* 2131821110 */
        public static final int search_prompt = 2131821110;

        /* 2131821114 */
        public static final int select_closing = 2131821114;

        /* 2131821115 */
        public static final int select_day = 2131821115;

        /* 2131821116 */
        public static final int select_device = 2131821116;

        /* 2131821117 */
        public static final int select_location = 2131821117;

        /* 2131821118 */
        public static final int select_location_above = 2131821118;

        /* 2131821119 */
        public static final int select_operator = 2131821119;

        /* 2131821120 */
        public static final int select_report = 2131821120;

        /* 2131821121 */
        public static final int select_salesperson_first = 2131821121;

        /* 2131821122 */
        public static final int select_table = 2131821122;

        /* 2131821123 */
        public static final int select_table_prompt = 2131821123;

        /* 2131821124 */
        public static final int selected_plan = 2131821124;

        /* 2131821125 */
        public static final int send_corrections_furs = 2131821125;

        /* 2131821126 */
        public static final int send_corrections_tax = 2131821126;

        /* 2131821127 */
        public static final int send_pdf = 2131821127;

        /* 2131821128 */
        public static final int sequence_number = 2131821128;

        /* 2131821129 */
        public static final int serial_port = 2131821129;

        /* 2131821130 */
        public static final int set_company = 2131821130;

        /* 2131821131 */
        public static final int settings_saved = 2131821131;

        /* 2131821132 */
        public static final int setup_api = 2131821132;

        /* 2131821133 */
        public static final int setup_delivery_notes = 2131821133;

        /* 2131821134 */
        public static final int setup_nlb = 2131821134;

        /* 2131821135 */
        public static final int setup_otp = 2131821135;

        /* 2131821136 */
        public static final int setup_sumup = 2131821136;

        /* 2131821137 */
        public static final int show_day_final = 2131821137;

        /* 2131821140 */
        public static final int sign_in_descr = 2131821140;

        /* 2131821141 */
        public static final int sign_up_descr = 2131821141;

        /* 2131821142 */
        public static final int sign_up_descr2 = 2131821142;

        /* 2131821143 */
        public static final int start = 2131821143;

        /* 2131821144 */
        public static final int start_fare = 2131821144;

        /* 2131821145 */
        public static final int start_fare_label = 2131821145;

        /* 2131821146 */
        public static final int starting_fare = 2131821146;

        /* 2131821147 */
        public static final int starting_fare_zero = 2131821147;

        /* 2131821148 */
        public static final int status = 2131821148;

        /* 2131821150 */
        public static final int stop = 2131821150;

        /* 2131821151 */
        public static final int storage_permission_denied = 2131821151;

        /* 2131821152 */
        public static final int storage_permission_message = 2131821152;

        /* 2131821153 */
        public static final int storage_permission_needed = 2131821153;

        /* 2131821154 */
        public static final int storage_permission_title = 2131821154;

        /* 2131821155 */
        public static final int street = 2131821155;

        /* 2131821156 */
        public static final int summary_color_preference = 2131821156;

        /* 2131821157 */
        public static final int summary_controlkey_preference = 2131821157;

        /* 2131821158 */
        public static final int summary_fontsize_preference = 2131821158;

        /* 2131821159 */
        public static final int summary_localecho_preference = 2131821159;

        /* 2131821160 */
        public static final int sumup_active = 2131821160;

        /* 2131821161 */
        public static final int sumup_cancel_payment = 2131821161;

        /* 2131821162 */
        public static final int sumup_confirm_payment_successful = 2131821162;

        /* 2131821163 */
        public static final int sumup_connection = 2131821163;

        /* 2131821164 */
        public static final int sumup_info = 2131821164;

        /* 2131821165 */
        public static final int sumup_install_message = 2131821165;

        /* 2131821166 */
        public static final int sumup_opening_amount = 2131821166;

        /* 2131821167 */
        public static final int sumup_payment_cancelled = 2131821167;

        /* 2131821168 */
        public static final int sumup_payment_was_not_made = 2131821168;

        /* 2131821169 */
        public static final int sumup_tap_to_pay_hint = 2131821169;

        /* 2131821170 */
        public static final int sumup_tap_to_pay_instructions = 2131821170;

        /* 2131821171 */
        public static final int sumup_tap_to_pay_no_nfc = 2131821171;

        /* 2131821172 */
        public static final int sumup_use_tap_to_pay = 2131821172;

        /* 2131821173 */
        public static final int tab_add = 2131821173;

        /* 2131821174 */
        public static final int tab_bills = 2131821174;

        /* 2131821175 */
        public static final int tab_company = 2131821175;

        /* 2131821176 */
        public static final int tab_customers = 2131821176;

        /* 2131821177 */
        public static final int tab_days = 2131821177;

        /* 2131821178 */
        public static final int tab_finalize = 2131821178;

        /* 2131821179 */
        public static final int tab_items = 2131821179;

        /* 2131821180 */
        public static final int tab_locations = 2131821180;

        /* 2131821181 */
        public static final int tab_locations_taxi = 2131821181;

        /* 2131821182 */
        public static final int tab_options = 2131821182;

        /* 2131821183 */
        public static final int tab_payment_methods = 2131821183;

        /* 2131821184 */
        public static final int tab_program = 2131821184;

        /* 2131821185 */
        public static final int tab_rates = 2131821185;

        /* 2131821186 */
        public static final int tab_reports = 2131821186;

        /* 2131821187 */
        public static final int tab_review = 2131821187;

        /* 2131821188 */
        public static final int tab_salespeople = 2131821188;

        /* 2131821189 */
        public static final int tab_salespeople_taxi = 2131821189;

        /* 2131821190 */
        public static final int tab_tables = 2131821190;

        /* 2131821191 */
        public static final int tab_texts = 2131821191;

        /* 2131821192 */
        public static final int table = 2131821192;

        /* 2131821193 */
        public static final int table_empty = 2131821193;

        /* 2131821194 */
        public static final int table_label = 2131821194;

        /* 2131821195 */
        public static final int table_with_name = 2131821195;

        /* 2131821196 */
        public static final int tablet_interface = 2131821196;

        /* 2131821197 */
        public static final int tagspinner_prompt = 2131821197;

        /* 2131821198 */
        public static final int tax_id_vat = 2131821198;

        /* 2131821199 */
        public static final int taxi_fiscal_pos = 2131821199;

        /* 2131821200 */
        public static final int taxi_ride = 2131821200;

        /* 2131821201 */
        public static final int taxi_ride_title = 2131821201;

        /* 2131821202 */
        public static final int technical_cancellation = 2131821202;

        /* 2131821203 */
        public static final int technical_correction = 2131821203;

        /* 2131821204 */
        public static final int template_name = 2131821204;

        /* 2131821205 */
        public static final int template_text = 2131821205;

        /* 2131821206 */
        public static final int test = 2131821206;

        /* 2131821207 */
        public static final int test_mode = 2131821207;

        /* 2131821208 */
        public static final int test_mode_enabled = 2131821208;

        /* 2131821209 */
        public static final int test_mode_info = 2131821209;

        /* 2131821210 */
        public static final int test_mode_title = 2131821210;

        /* 2131821211 */
        public static final int test_print = 2131821211;

        /* 2131821212 */
        public static final int test_tax_connection = 2131821212;

        /* 2131821213 */
        public static final int text_preferences = 2131821213;

        /* 2131821214 */
        public static final int title = 2131821214;

        /* 2131821215 */
        public static final int title_activity_sum_up_result = 2131821215;

        /* 2131821216 */
        public static final int title_color_preference = 2131821216;

        /* 2131821217 */
        public static final int title_connected_to = 2131821217;

        /* 2131821218 */
        public static final int title_connecting = 2131821218;

        /* 2131821219 */
        public static final int title_controlkey_preference = 2131821219;

        /* 2131821220 */
        public static final int title_document_key_press = 2131821220;

        /* 2131821221 */
        public static final int title_document_key_rest = 2131821221;

        /* 2131821222 */
        public static final int title_fontsize_preference = 2131821222;

        /* 2131821223 */
        public static final int title_label = 2131821223;

        /* 2131821224 */
        public static final int title_localhecho_preference = 2131821224;

        /* 2131821225 */
        public static final int title_not_connected = 2131821225;

        /* 2131821226 */
        public static final int title_other_devices = 2131821226;

        /* 2131821227 */
        public static final int title_paired_devices = 2131821227;

        /* 2131821228 */
        public static final int to_bill = 2131821228;

        /* 2131821229 */
        public static final int to_pay = 2131821229;

        /* 2131821230 */
        public static final int to_pay_format = 2131821230;

        /* 2131821231 */
        public static final int to_pay_still = 2131821231;

        /* 2131821232 */
        public static final int to_return = 2131821232;

        /* 2131821233 */
        public static final int toast_crash = 2131821233;

        /* 2131821234 */
        public static final int transfer_order_qr = 2131821234;

        /* 2131821235 */
        public static final int transferred = 2131821235;

        /* 2131821236 */
        public static final int upravljanje = 2131821236;

        /* 2131821237 */
        public static final int usage_instructions = 2131821237;

        /* 2131821238 */
        public static final int use_bluetooth_scale = 2131821238;

        /* 2131821239 */
        public static final int use_bt_scale_cb = 2131821239;

        /* 2131821240 */
        public static final int use_table_management = 2131821240;

        /* 2131821241 */
        public static final int use_table_management_cb = 2131821241;

        /* 2131821242 */
        public static final int use_text_templates = 2131821242;

        /* 2131821243 */
        public static final int use_text_templates_cb = 2131821243;

        /* 2131821244 */
        public static final int vat_payer = 2131821244;

        /* 2131821245 */
        public static final int vat_payer_label = 2131821245;

        /* 2131821246 */
        public static final int vat_registered = 2131821246;

        /* 2131821247 */
        public static final int version_format = 2131821247;

        /* 2131821248 */
        public static final int visit_mobi_cebelca = 2131821248;

        /* 2131821249 */
        public static final int waiting = 2131821249;

        /* 2131821250 */
        public static final int waiting_format = 2131821250;

        /* 2131821251 */
        public static final int waiting_hour = 2131821251;

        /* 2131821252 */
        public static final int waiting_hour_label = 2131821252;

        /* 2131821253 */
        public static final int waiting_label = 2131821253;

        /* 2131821254 */
        public static final int why_backup = 2131821254;

        /* 2131821255 */
        public static final int why_backup_info = 2131821255;

        /* 2131821256 */
        public static final int wrong_admin_password = 2131821256;

        /* 2131821257 */
        public static final int wrong_email_password = 2131821257;

        /* 2131821258 */
        public static final int wrong_password = 2131821258;

        /* 2131821259 */
        public static final int x_btn = 2131821259;

        /* 2131821260 */
        public static final int yearly_doc_reset = 2131821260;

        /* 2131821261 */
        public static final int yearly_reset_cb = 2131821261;

        /* 2131821262 */
        public static final int yes = 2131821262;

        /* 2131821263 */
        public static final int zoi_calculation_error = 2131821263;
    }

    public static final class style {
        private style() {}

        /* 2131886089 */
        public static final int AppBaseTheme = 2131886089;

        /* 2131886090 */
        public static final int AppTheme = 2131886090;

        /* 2131886091 */
        public static final int AppThemeLight = 2131886091;

        /* 2131886092 */
        public static final int AppThemeMat8 = 2131886092;

        /* 2131886365 */
        public static final int CKActivity = 2131886365;

        /* 2131886366 */
        public static final int CKButton = 2131886366;

        /* 2131886367 */
        public static final int CKButton2 = 2131886367;

        /* 2131886368 */
        public static final int CKSmallButton = 2131886368;

        /* 2131886369 */
        public static final int CKSmallGrayButton = 2131886369;

        /* 2131886370 */
        public static final int CKTopFormArea = 2131886370;

        /* 2131886371 */
        public static final int CKTopInfoArea = 2131886371;

        /* 2131886372 */
        public static final int CKTopWarningArea = 2131886372;

        /* 2131886376 */
        public static final int FinalizeButtonStyle = 2131886376;

        /* 2131886487 */
        public static final int TabTextAppearance = 2131886487;

        /* 2131886710 */
        public static final int ThemeActionBar = 2131886710;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] EmulatorView = {};
    }

    public static final class xml {
        private xml() {}

        /* 2132017152 */
        public static final int device_filter = 2132017152;

        /* 2132017153 */
        public static final int file_paths = 2132017153;

        /* 2132017154 */
        public static final int preferences = 2132017154;
    }
}
