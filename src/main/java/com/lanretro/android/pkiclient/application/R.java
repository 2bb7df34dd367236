package com.lanretro.android.pkiclient.application;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int button_background = 2130771968;

        public static final int button_background_selector = 2130771969;

        public static final int certexpired = 2130771970;

        public static final int certexpired2 = 2130771971;

        public static final int certvalid = 2130771972;

        public static final int certvalid2 = 2130771973;

        public static final int error = 2130771974;

        public static final int error_background = 2130771975;

        public static final int error_background_selector = 2130771976;

        public static final int header_background = 2130771977;

        public static final int header_background_selector = 2130771978;

        public static final int help = 2130771979;

        public static final int ic_launcher = 2130771980;

        public static final int input_background = 2130771981;

        public static final int input_background_selector = 2130771982;

        public static final int pki_client = 2130771983;

        public static final int success = 2130771984;

        public static final int success_background = 2130771985;

        public static final int success_background_selector = 2130771986;

        public static final int sym_logo = 2130771987;

        public static final int sym_logo_small = 2130771988;

        public static final int symantec = 2130771989;
    }

    public static final class id {
        private id() {
        }

        public static final int TextView01 = 2130837504;

        public static final int bottom_control_bar = 2130837505;

        public static final int config = 2130837506;

        public static final int detail = 2130837507;

        public static final int downloadInstructions = 2130837508;

        public static final int downloadInstructionsError = 2130837509;

        public static final int enrollCode = 2130837510;

        public static final int helpButton = 2130837511;

        public static final int home = 2130837512;

        public static final int homeError = 2130837513;

        public static final int homeLogo = 2130837514;

        public static final int img = 2130837515;

        public static final int install = 2130837516;

        public static final int licenseLink = 2130837517;

        public static final int messageText1 = 2130837518;

        public static final int noCertificates = 2130837519;

        public static final int paraText1 = 2130837520;

        public static final int paraText2 = 2130837521;

        public static final int randomPassword = 2130837522;

        public static final int start = 2130837523;

        public static final int test_image = 2130837524;

        public static final int text1 = 2130837525;

        public static final int textAdminContact = 2130837526;

        public static final int textView1 = 2130837527;

        public static final int textView10 = 2130837528;

        public static final int textView2 = 2130837529;

        public static final int textView3 = 2130837530;

        public static final int textView4 = 2130837531;

        public static final int textView5 = 2130837532;

        public static final int textView6 = 2130837533;

        public static final int textView7 = 2130837534;

        public static final int textView8 = 2130837535;

        public static final int textView9 = 2130837536;

        public static final int title = 2130837537;

        public static final int top_control_bar = 2130837538;

        public static final int viewCertificates = 2130837539;
    }

    public static final class layout {
        private layout() {
        }

        public static final int certificate_installation_error = 2130903040;

        public static final int certificate_installation_success = 2130903041;

        public static final int get_user_details = 2130903042;

        public static final int help = 2130903043;

        public static final int list = 2130903044;

        public static final int main_screen = 2130903045;

        public static final int show_password_and_cert_name = 2130903046;

        public static final int view_certificates = 2130903047;
    }

    public static final class string {
        private string() {
        }

        public static final int AppNameDescription = 2130968576;

        public static final int add_item = 2130968577;

        public static final int answer1 = 2130968578;

        public static final int answer2 = 2130968579;

        public static final int answer3 = 2130968580;

        public static final int answer4 = 2130968581;

        public static final int answer5 = 2130968582;

        public static final int anyConnectContinueMessage = 2130968583;

        public static final int app_name = 2130968584;

        public static final int applicationName = 2130968585;

        public static final int badEnrollCode = 2130968586;

        public static final int configureCertsButtonText = 2130968587;

        public static final int continueButtonText = 2130968588;

        public static final int copyright = 2130968589;

        public static final int deviceAdminRevoked = 2130968590;

        public static final int dismissErrorDialog = 2130968591;

        public static final int enroll = 2130968592;

        public static final int enrollCodeRequired = 2130968593;

        public static final int enrollText1 = 2130968594;

        public static final int enrollText2 = 2130968595;

        public static final int enrollText3 = 2130968596;

        public static final int enrollText4 = 2130968597;

        public static final int errorText1 = 2130968598;

        public static final int errorText2 = 2130968599;

        public static final int errorText3 = 2130968600;

        public static final int errorText4 = 2130968601;

        public static final int errorTitle = 2130968602;

        public static final int expiredOn = 2130968603;

        public static final int expiresOn = 2130968604;

        public static final int friendlyName = 2130968605;

        public static final int fullAppName = 2130968606;

        public static final int homeButtonErrorText = 2130968607;

        public static final int homeButtonText = 2130968608;

        public static final int installButtonText = 2130968609;

        public static final int installNextCertButtonText = 2130968610;

        public static final int installText1 = 2130968611;

        public static final int installText2 = 2130968612;

        public static final int installText3 = 2130968613;

        public static final int installText4 = 2130968614;

        public static final int installText5 = 2130968615;

        public static final int installText6 = 2130968616;

        public static final int instructions = 2130968617;

        public static final int invalidAndroidURL = 2130968618;

        public static final int invalidField = 2130968619;

        public static final int invalidURL = 2130968620;

        public static final int license = 2130968621;

        public static final int licenseLink = 2130968622;

        public static final int main_no_items = 2130968623;

        public static final int missingField = 2130968624;

        public static final int missingValues = 2130968625;

        public static final int no = 2130968626;

        public static final int noCertificates = 2130968627;

        public static final int operationFailure = 2130968628;

        public static final int otherConfig = 2130968629;

        public static final int p12InstallUnexpectedError = 2130968630;

        public static final int password = 2130968631;

        public static final int postProcessingUnexpectedError = 2130968632;

        public static final int postProgressBody = 2130968633;

        public static final int postProgressTitle = 2130968634;

        public static final int postUnexpectedError = 2130968635;

        public static final int question1 = 2130968636;

        public static final int question2 = 2130968637;

        public static final int question3 = 2130968638;

        public static final int question4 = 2130968639;

        public static final int question5 = 2130968640;

        public static final int retry = 2130968641;

        public static final int successText1 = 2130968642;

        public static final int successText2 = 2130968643;

        public static final int symantec = 2130968644;

        public static final int unexpectedError = 2130968645;

        public static final int userCancelled = 2130968646;

        public static final int validOn = 2130968647;

        public static final int version = 2130968648;

        public static final int versionNumber = 2130968649;

        public static final int viewButtonText = 2130968650;

        public static final int vpn = 2130968651;

        public static final int wifi = 2130968652;

        public static final int wse_PASSCODE_EXPIRED = 2130968653;

        public static final int wse_PASSCODE_LOCKED = 2130968654;

        public static final int wse_PASSCODE_WRONG = 2130968655;

        public static final int wse_PASSCODE_WRONG_STATUS = 2130968656;

        public static final int wse_unexpected = 2130968657;

        public static final int yes = 2130968658;
    }

    public static final class style {
        private style() {
        }

        public static final int BodyHeaderText = 2131034112;

        public static final int CustomTheme = 2131034113;

        public static final int ParagraphText = 2131034114;

        public static final int SymButton = 2131034115;

        public static final int SymDialogTheme = 2131034116;

        public static final int SymError = 2131034117;

        public static final int SymHeader = 2131034118;

        public static final int SymHeaderLogo = 2131034119;

        public static final int SymHeaderText = 2131034120;

        public static final int SymHelpHeader = 2131034121;

        public static final int SymHelpText = 2131034122;

        public static final int SymHighlightText = 2131034123;

        public static final int SymInput = 2131034124;

        public static final int SymMessageText = 2131034125;

        public static final int SymSuccess = 2131034126;

        public static final int SymTheme = 2131034127;
    }

    public static final class xml {
        private xml() {
        }

        public static final int device_admin = 2131099648;
    }
}
