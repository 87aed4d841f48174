/*
 * Holds string resource ids as public static int fields that the wizard screens read by name. One
 * set of blank-final fields, in uppercase and lowercase letter families, gets fixed integer
 * literals in the static initializer. A second set re-exports part of those under short names, and
 * a third maps readable names onto fields of the generated R.string class that carry a wizard_
 * prefix. Static initialization runs in textual order, so the static block finishes before any
 * alias is read, and every alias holds the same int as its source. The class is abstract and has
 * only static members, so callers use its fields and cannot instantiate it directly.
 */
package app.wizard;

/**
 * String resource ids.
 */
public abstract class ResIds {
    /**
     * Uppercase families: each letter has a base field and a 0 field, and A alone also has a 1
     * field. None has an initializer here, so every one is a blank final that the static block
     * must assign exactly once, or the class does not compile. For the same reason none of them is
     * a compile-time constant, so they cannot serve as switch case labels or annotation values.
     */
    public static final int resIdA;
    public static final int resIdA0;
    public static final int resIdA1;
    public static final int resIdB;
    public static final int resIdB0;
    public static final int resIdC;
    public static final int resIdC0;
    public static final int resIdD;
    public static final int resIdD0;
    public static final int resIdE;
    public static final int resIdE0;
    public static final int resIdF;
    public static final int resIdF0;
    public static final int resIdG;
    public static final int resIdG0;
    public static final int resIdH;
    public static final int resIdH0;
    public static final int resIdI;
    public static final int resIdI0;
    public static final int resIdJ;
    public static final int resIdJ0;
    public static final int resIdK;
    public static final int resIdK0;
    public static final int resIdL;
    public static final int resIdL0;
    public static final int resIdM;
    public static final int resIdM0;
    public static final int resIdN;
    public static final int resIdN0;
    public static final int resIdO;
    public static final int resIdO0;
    public static final int resIdP;
    public static final int resIdP0;
    public static final int resIdQ;
    public static final int resIdQ0;
    public static final int resIdR;
    public static final int resIdR0;
    public static final int resIdS;
    public static final int resIdS0;
    public static final int resIdT;
    public static final int resIdT0;
    public static final int resIdU;
    public static final int resIdU0;
    public static final int resIdV;
    public static final int resIdV0;
    public static final int resIdW;
    public static final int resIdW0;
    public static final int resIdX;
    public static final int resIdX0;
    public static final int resIdY;
    public static final int resIdY0;
    public static final int resIdZ;
    public static final int resIdZ0;
    /**
     * Lowercase families always come in threes, base, 0 and 1, for each letter from a to z. They
     * follow the same blank-final rule as the uppercase ones, so a field added here also needs its
     * assignment in the static block.
     */
    public static final int resIdLowerA;
    public static final int resIdLowerA0;
    public static final int resIdLowerA1;
    public static final int resIdLowerB;
    public static final int resIdLowerB0;
    public static final int resIdLowerB1;
    public static final int resIdLowerC;
    public static final int resIdLowerC0;
    public static final int resIdLowerC1;
    public static final int resIdLowerD;
    public static final int resIdLowerD0;
    public static final int resIdLowerD1;
    public static final int resIdLowerE;
    public static final int resIdLowerE0;
    public static final int resIdLowerE1;
    public static final int resIdLowerF;
    public static final int resIdLowerF0;
    public static final int resIdLowerF1;
    public static final int resIdLowerG;
    public static final int resIdLowerG0;
    public static final int resIdLowerG1;
    public static final int resIdLowerH;
    public static final int resIdLowerH0;
    public static final int resIdLowerH1;
    public static final int resIdLowerI;
    public static final int resIdLowerI0;
    public static final int resIdLowerI1;
    public static final int resIdLowerJ;
    public static final int resIdLowerJ0;
    public static final int resIdLowerJ1;
    public static final int resIdLowerK;
    public static final int resIdLowerK0;
    public static final int resIdLowerK1;
    public static final int resIdLowerL;
    public static final int resIdLowerL0;
    public static final int resIdLowerL1;
    public static final int resIdLowerM;
    public static final int resIdLowerM0;
    public static final int resIdLowerM1;
    public static final int resIdLowerN;
    public static final int resIdLowerN0;
    public static final int resIdLowerN1;
    public static final int resIdLowerO;
    public static final int resIdLowerO0;
    public static final int resIdLowerO1;
    public static final int resIdLowerP;
    public static final int resIdLowerP0;
    public static final int resIdLowerP1;
    public static final int resIdLowerQ;
    public static final int resIdLowerQ0;
    public static final int resIdLowerQ1;
    public static final int resIdLowerR;
    public static final int resIdLowerR0;
    public static final int resIdLowerR1;
    public static final int resIdLowerS;
    public static final int resIdLowerS0;
    public static final int resIdLowerS1;
    public static final int resIdLowerT;
    public static final int resIdLowerT0;
    public static final int resIdLowerT1;
    public static final int resIdLowerU;
    public static final int resIdLowerU0;
    public static final int resIdLowerU1;
    public static final int resIdLowerV;
    public static final int resIdLowerV0;
    public static final int resIdLowerV1;
    public static final int resIdLowerW;
    public static final int resIdLowerW0;
    public static final int resIdLowerW1;
    public static final int resIdLowerX;
    public static final int resIdLowerX0;
    public static final int resIdLowerX1;
    public static final int resIdLowerY;
    public static final int resIdLowerY0;
    public static final int resIdLowerY1;
    public static final int resIdLowerZ;
    public static final int resIdLowerZ0;
    public static final int resIdLowerZ1;

    static {
        // Assignments are grouped by letter, with the lowercase family first and its uppercase
        // family right after, which is not the declaration order. Every right-hand side is a
        // literal, so the order inside the block has no effect on any value. None of the lowercase
        // a family is re-exported under a short name below, so these three are reachable only by
        // their full names.
        resIdLowerA = 2131755009;
        resIdLowerA0 = 2131755582;
        resIdLowerA1 = 2131756058;

        // Only resIdA from this family has a short alias, A, which is the first alias after the
        // comment on the aliases; resIdA0 and resIdA1 have none.
        resIdA = 2131755348;
        resIdA0 = 2131755793;
        resIdA1 = 2131756216;

        // From this family only resIdLowerB0 is re-exported, as b0.
        resIdLowerB = 2131755016;
        resIdLowerB0 = 2131755583;
        resIdLowerB1 = 2131756059;

        // Only two assignments appear here because the uppercase B family has no 1 member; resIdB0
        // is re-exported as B0, and resIdB has no alias.
        resIdB = 2131755390;
        resIdB0 = 2131755819;

        // resIdLowerC and resIdLowerC1 are re-exported as c and c1, while the 0 member has no
        // alias.
        resIdLowerC = 2131755017;
        resIdLowerC0 = 2131755584;
        resIdLowerC1 = 2131756061;

        // Neither uppercase C field has a short alias.
        resIdC = 2131755418;
        resIdC0 = 2131755835;

        // Both resIdLowerD and resIdLowerD1 back aliases, d and d1.
        resIdLowerD = 2131755018;
        resIdLowerD0 = 2131755589;
        resIdLowerD1 = 2131756062;

        // resIdD backs the alias D, and resIdD0 has none.
        resIdD = 2131755421;
        resIdD0 = 2131755853;

        // From this family only the 1 member is re-exported, as e1.
        resIdLowerE = 2131755022;
        resIdLowerE0 = 2131755598;
        resIdLowerE1 = 2131756065;

        // resIdE backs E, and resIdE0 has no alias.
        resIdE = 2131755429;
        resIdE0 = 2131755854;

        resIdLowerF = 2131755025;
        resIdLowerF0 = 2131755607;
        resIdLowerF1 = 2131756073;

        resIdF = 2131755431;
        resIdF0 = 2131755855;

        resIdLowerG = 2131755027;
        resIdLowerG0 = 2131755634;
        resIdLowerG1 = 2131756074;

        resIdG = 2131755439;
        resIdG0 = 2131755857;

        resIdLowerH = 2131755034;
        resIdLowerH0 = 2131755639;
        resIdLowerH1 = 2131756075;

        resIdH = 2131755441;
        resIdH0 = 2131755864;

        resIdLowerI = 2131755035;
        resIdLowerI0 = 2131755653;
        resIdLowerI1 = 2131756076;

        resIdI = 2131755446;
        resIdI0 = 2131755865;

        // No member of the lowercase J family is aliased, while the uppercase resIdJ below backs
        // J.
        resIdLowerJ = 2131755180;
        resIdLowerJ0 = 2131755654;
        resIdLowerJ1 = 2131756080;

        resIdJ = 2131755448;
        resIdJ0 = 2131755866;

        // From K through N both cases are aliased: k0, l0, m0, n0 and n1 on the lowercase side,
        // and K, L, M and N from the uppercase base fields.
        resIdLowerK = 2131755222;
        resIdLowerK0 = 2131755665;
        resIdLowerK1 = 2131756081;

        resIdK = 2131755472;
        resIdK0 = 2131755867;

        resIdLowerL = 2131755239;
        resIdLowerL0 = 2131755666;
        resIdLowerL1 = 2131756082;

        resIdL = 2131755474;
        resIdL0 = 2131755868;

        resIdLowerM = 2131755245;
        resIdLowerM0 = 2131755667;
        resIdLowerM1 = 2131756084;

        resIdM = 2131755475;
        resIdM0 = 2131755905;

        resIdLowerN = 2131755255;
        resIdLowerN0 = 2131755668;
        resIdLowerN1 = 2131756089;

        resIdN = 2131755476;
        resIdN0 = 2131755906;

        // resIdLowerO0 and resIdLowerP0 back o0 and p0, while the uppercase O and P families have
        // no aliases.
        resIdLowerO = 2131755258;
        resIdLowerO0 = 2131755669;
        resIdLowerO1 = 2131756107;

        resIdO = 2131755482;
        resIdO0 = 2131755908;

        resIdLowerP = 2131755291;
        resIdLowerP0 = 2131755671;
        resIdLowerP1 = 2131756126;

        resIdP = 2131755493;
        resIdP0 = 2131755911;

        // The lowercase Q, R and S families carry no aliases; the uppercase ones back Q, R with
        // R0, and S.
        resIdLowerQ = 2131755296;
        resIdLowerQ0 = 2131755680;
        resIdLowerQ1 = 2131756144;

        resIdQ = 2131755494;
        resIdQ0 = 2131755934;

        resIdLowerR = 2131755301;
        resIdLowerR0 = 2131755681;
        resIdLowerR1 = 2131756176;

        resIdR = 2131755512;
        resIdR0 = 2131755941;

        resIdLowerS = 2131755302;
        resIdLowerS0 = 2131755693;
        resIdLowerS1 = 2131756180;

        resIdS = 2131755513;
        resIdS0 = 2131755980;

        // resIdLowerT and resIdLowerT0 back t and t0, and resIdT backs T.
        resIdLowerT = 2131755304;
        resIdLowerT0 = 2131755701;
        resIdLowerT1 = 2131756185;

        resIdT = 2131755522;
        resIdT0 = 2131755981;

        // Only the uppercase U family is aliased, through U.
        resIdLowerU = 2131755306;
        resIdLowerU0 = 2131755718;
        resIdLowerU1 = 2131756186;

        resIdU = 2131755523;
        resIdU0 = 2131755984;

        // resIdLowerV0 backs v0; nothing in the uppercase V family is aliased.
        resIdLowerV = 2131755308;
        resIdLowerV0 = 2131755719;
        resIdLowerV1 = 2131756188;

        resIdV = 2131755529;
        resIdV0 = 2131755985;

        // For W and X only the uppercase 0 members are aliased, as W0 and X0.
        resIdLowerW = 2131755317;
        resIdLowerW0 = 2131755721;
        resIdLowerW1 = 2131756191;

        resIdW = 2131755534;
        resIdW0 = 2131756004;

        resIdLowerX = 2131755326;
        resIdLowerX0 = 2131755773;
        resIdLowerX1 = 2131756198;

        resIdX = 2131755541;
        resIdX0 = 2131756018;

        // resIdLowerY1 backs y1, and resIdY backs Y.
        resIdLowerY = 2131755344;
        resIdLowerY0 = 2131755781;
        resIdLowerY1 = 2131756208;

        resIdY = 2131755542;
        resIdY0 = 2131756022;

        // resIdLowerZ0 and resIdLowerZ1 back z0 and z1; the uppercase Z family, assigned last in
        // the block, has no alias.
        resIdLowerZ = 2131755345;
        resIdLowerZ0 = 2131755791;
        resIdLowerZ1 = 2131756214;

        resIdZ = 2131755581;
        resIdZ0 = 2131756048;
    }

    // Names the screens use: the one-letter names are the ids above; the others are strings in strings_wizard.xml.
    public static final int A = resIdA;
    /**
     * Each alias copies its source field during class initialization. The aliases sit after the
     * static block because Java runs static blocks and static field initializers in textual order
     * and rejects reading a blank final by simple name before it is definitely assigned, so moving
     * this list above the block would not compile. Like their sources, these aliases are not
     * compile-time constants.
     */
    public static final int B0 = resIdB0;
    public static final int D = resIdD;
    public static final int E = resIdE;
    public static final int J = resIdJ;
    public static final int K = resIdK;
    public static final int L = resIdL;
    public static final int M = resIdM;
    public static final int N = resIdN;
    public static final int Q = resIdQ;
    public static final int R = resIdR;
    public static final int R0 = resIdR0;
    public static final int S = resIdS;
    public static final int T = resIdT;
    public static final int U = resIdU;
    public static final int W0 = resIdW0;
    public static final int X0 = resIdX0;
    public static final int Y = resIdY;
    /**
     * Lowercase aliases start here and follow the same copy rule; a short name keeps its suffix,
     * so c1 reads resIdLowerC1 and c reads resIdLowerC.
     */
    public static final int b0 = resIdLowerB0;
    public static final int c = resIdLowerC;
    public static final int c1 = resIdLowerC1;
    public static final int d = resIdLowerD;
    public static final int d1 = resIdLowerD1;
    public static final int e1 = resIdLowerE1;
    public static final int k0 = resIdLowerK0;
    public static final int l0 = resIdLowerL0;
    public static final int m0 = resIdLowerM0;
    public static final int n0 = resIdLowerN0;
    public static final int n1 = resIdLowerN1;
    public static final int o0 = resIdLowerO0;
    public static final int p0 = resIdLowerP0;
    public static final int t = resIdLowerT;
    public static final int t0 = resIdLowerT0;
    public static final int v0 = resIdLowerV0;
    public static final int y1 = resIdLowerY1;
    public static final int z0 = resIdLowerZ0;
    public static final int z1 = resIdLowerZ1;
    /**
     * From here on, each alias reads the R.string field named wizard_ followed by the alias name;
     * for example, cancelButtonId reads wizard_cancelButtonId. The value therefore comes from the
     * resource build and not from a literal in this file, and removing or renaming the string
     * resource makes this line fail to compile.
     */
    public static final int accountDialogMessage = com.drarano.mydlink.R.string.wizard_accountDialogMessage;
    public static final int accountDialogText = com.drarano.mydlink.R.string.wizard_accountDialogText;
    public static final int accountDialogTitle = com.drarano.mydlink.R.string.wizard_accountDialogTitle;
    public static final int activatedMessage = com.drarano.mydlink.R.string.wizard_activatedMessage;
    public static final int activatedTitle = com.drarano.mydlink.R.string.wizard_activatedTitle;
    public static final int alertTitle = com.drarano.mydlink.R.string.wizard_alertTitle;
    public static final int apInputButton = com.drarano.mydlink.R.string.wizard_apInputButton;
    public static final int apNotConnectedButton = com.drarano.mydlink.R.string.wizard_apNotConnectedButton;
    public static final int apNotConnectedTitle = com.drarano.mydlink.R.string.wizard_apNotConnectedTitle;
    public static final int apRetryButton = com.drarano.mydlink.R.string.wizard_apRetryButton;
    public static final int appRedirectLeftText = com.drarano.mydlink.R.string.wizard_appRedirectLeftText;
    public static final int appRedirectMessage = com.drarano.mydlink.R.string.wizard_appRedirectMessage;
    public static final int appRedirectRightText = com.drarano.mydlink.R.string.wizard_appRedirectRightText;
    public static final int appRedirectTitle = com.drarano.mydlink.R.string.wizard_appRedirectTitle;
    public static final int backConfirmButton = com.drarano.mydlink.R.string.wizard_backConfirmButton;
    public static final int backConfirmMessage = com.drarano.mydlink.R.string.wizard_backConfirmMessage;
    public static final int bindDeviceTitle = com.drarano.mydlink.R.string.wizard_bindDeviceTitle;
    public static final int bindErrorButton = com.drarano.mydlink.R.string.wizard_bindErrorButton;
    public static final int bindErrorLastTitle = com.drarano.mydlink.R.string.wizard_bindErrorLastTitle;
    public static final int bindErrorMessage = com.drarano.mydlink.R.string.wizard_bindErrorMessage;
    public static final int bindErrorTitle = com.drarano.mydlink.R.string.wizard_bindErrorTitle;
    public static final int bindOkText = com.drarano.mydlink.R.string.wizard_bindOkText;
    public static final int bindTimeoutMessage = com.drarano.mydlink.R.string.wizard_bindTimeoutMessage;
    public static final int bottomBarOkText = com.drarano.mydlink.R.string.wizard_bottomBarOkText;
    public static final int cameraFailedButton = com.drarano.mydlink.R.string.wizard_cameraFailedButton;
    public static final int cameraFailedTitle = com.drarano.mydlink.R.string.wizard_cameraFailedTitle;
    /**
     * cancelButton and cancelButtonId read two different R.string fields despite the overlapping
     * names, so pick by the exact field name.
     */
    public static final int cancelButton = com.drarano.mydlink.R.string.wizard_cancelButton;
    public static final int cancelButtonId = com.drarano.mydlink.R.string.wizard_cancelButtonId;
    public static final int cancelPluginSetupText = com.drarano.mydlink.R.string.wizard_cancelPluginSetupText;
    public static final int cancelSetupButton = com.drarano.mydlink.R.string.wizard_cancelSetupButton;
    public static final int cancelSetupMessage = com.drarano.mydlink.R.string.wizard_cancelSetupMessage;
    public static final int checkingConnection = com.drarano.mydlink.R.string.wizard_checkingConnection;
    public static final int confirmDialogFirstButton = com.drarano.mydlink.R.string.wizard_confirmDialogFirstButton;
    public static final int confirmDialogMessage = com.drarano.mydlink.R.string.wizard_confirmDialogMessage;
    public static final int confirmDialogSecondButton = com.drarano.mydlink.R.string.wizard_confirmDialogSecondButton;
    public static final int confirmDialogTitle = com.drarano.mydlink.R.string.wizard_confirmDialogTitle;
    public static final int connectWifiTitle = com.drarano.mydlink.R.string.wizard_connectWifiTitle;
    public static final int connectingMessage = com.drarano.mydlink.R.string.wizard_connectingMessage;
    public static final int dcpScanLeftButton = com.drarano.mydlink.R.string.wizard_dcpScanLeftButton;
    public static final int dcpScanRightButton = com.drarano.mydlink.R.string.wizard_dcpScanRightButton;
    public static final int defaultRightButton = com.drarano.mydlink.R.string.wizard_defaultRightButton;
    public static final int deviceConnectedLeftButton = com.drarano.mydlink.R.string.wizard_deviceConnectedLeftButton;
    public static final int deviceConnectedRightButton = com.drarano.mydlink.R.string.wizard_deviceConnectedRightButton;
    public static final int deviceListButton = com.drarano.mydlink.R.string.wizard_deviceListButton;
    public static final int deviceListMessage = com.drarano.mydlink.R.string.wizard_deviceListMessage;
    public static final int dialogTitle = com.drarano.mydlink.R.string.wizard_dialogTitle;
    public static final int disconnectMessage = com.drarano.mydlink.R.string.wizard_disconnectMessage;
    public static final int encryptionDialogTitle = com.drarano.mydlink.R.string.wizard_encryptionDialogTitle;
    public static final int encryptionTitle = com.drarano.mydlink.R.string.wizard_encryptionTitle;
    public static final int errorDialogButton = com.drarano.mydlink.R.string.wizard_errorDialogButton;
    public static final int errorDialogMessage = com.drarano.mydlink.R.string.wizard_errorDialogMessage;
    public static final int errorDialogTitle = com.drarano.mydlink.R.string.wizard_errorDialogTitle;
    public static final int errorTitle = com.drarano.mydlink.R.string.wizard_errorTitle;
    public static final int exitConfirmButton = com.drarano.mydlink.R.string.wizard_exitConfirmButton;
    public static final int exitConfirmMessage = com.drarano.mydlink.R.string.wizard_exitConfirmMessage;
    public static final int failureAltButtonText = com.drarano.mydlink.R.string.wizard_failureAltButtonText;
    public static final int failureButtonText = com.drarano.mydlink.R.string.wizard_failureButtonText;
    public static final int failureMessage = com.drarano.mydlink.R.string.wizard_failureMessage;
    public static final int failureTitle = com.drarano.mydlink.R.string.wizard_failureTitle;
    public static final int finishSetupCancelButton = com.drarano.mydlink.R.string.wizard_finishSetupCancelButton;
    public static final int finishSetupCancelMessage = com.drarano.mydlink.R.string.wizard_finishSetupCancelMessage;
    public static final int forgotPasswordLink = com.drarano.mydlink.R.string.wizard_forgotPasswordLink;
    public static final int forgotPasswordTitleText = com.drarano.mydlink.R.string.wizard_forgotPasswordTitleText;
    public static final int gdprAcceptButton = com.drarano.mydlink.R.string.wizard_gdprAcceptButton;
    public static final int gdprDeclineButton = com.drarano.mydlink.R.string.wizard_gdprDeclineButton;
    public static final int gdprDialogMessage = com.drarano.mydlink.R.string.wizard_gdprDialogMessage;
    public static final int gdprMessage = com.drarano.mydlink.R.string.wizard_gdprMessage;
    public static final int gdprResendFirstButton = com.drarano.mydlink.R.string.wizard_gdprResendFirstButton;
    public static final int gdprResendSecondButton = com.drarano.mydlink.R.string.wizard_gdprResendSecondButton;
    public static final int gdprRetryFirstButton = com.drarano.mydlink.R.string.wizard_gdprRetryFirstButton;
    public static final int gdprRetrySecondButton = com.drarano.mydlink.R.string.wizard_gdprRetrySecondButton;
    public static final int gdprSignInTitle = com.drarano.mydlink.R.string.wizard_gdprSignInTitle;
    public static final int gdprTitle = com.drarano.mydlink.R.string.wizard_gdprTitle;
    public static final int helpCloseButton = com.drarano.mydlink.R.string.wizard_helpCloseButton;
    public static final int helpDialogFirstButton = com.drarano.mydlink.R.string.wizard_helpDialogFirstButton;
    public static final int helpDialogMessage = com.drarano.mydlink.R.string.wizard_helpDialogMessage;
    public static final int helpDialogSecondButton = com.drarano.mydlink.R.string.wizard_helpDialogSecondButton;
    public static final int helpDialogTitle = com.drarano.mydlink.R.string.wizard_helpDialogTitle;
    public static final int helpLinkButton = com.drarano.mydlink.R.string.wizard_helpLinkButton;
    public static final int helpMessage = com.drarano.mydlink.R.string.wizard_helpMessage;
    public static final int helpTitle = com.drarano.mydlink.R.string.wizard_helpTitle;
    public static final int invalidQrRightText = com.drarano.mydlink.R.string.wizard_invalidQrRightText;
    public static final int locationButton = com.drarano.mydlink.R.string.wizard_locationButton;
    public static final int locationMessage = com.drarano.mydlink.R.string.wizard_locationMessage;
    public static final int mydlinkButton = com.drarano.mydlink.R.string.wizard_mydlinkButton;
    public static final int mydlinkDialogMessage = com.drarano.mydlink.R.string.wizard_mydlinkDialogMessage;
    public static final int mydlinkDialogText = com.drarano.mydlink.R.string.wizard_mydlinkDialogText;
    public static final int mydlinkDialogTitle = com.drarano.mydlink.R.string.wizard_mydlinkDialogTitle;
    public static final int nextButton = com.drarano.mydlink.R.string.wizard_nextButton;
    public static final int nextText = com.drarano.mydlink.R.string.wizard_nextText;
    public static final int noBabyCamHint = com.drarano.mydlink.R.string.wizard_noBabyCamHint;
    public static final int noBabyCamTitle = com.drarano.mydlink.R.string.wizard_noBabyCamTitle;
    public static final int noDeviceMessage = com.drarano.mydlink.R.string.wizard_noDeviceMessage;
    public static final int noWifiTitle = com.drarano.mydlink.R.string.wizard_noWifiTitle;
    public static final int noticeTitle = com.drarano.mydlink.R.string.wizard_noticeTitle;
    /**
     * okButton, okButtonText and okText are three separate fields, each tied to its own wizard_
     * resource, as are nextButton and nextText above.
     */
    public static final int okButton = com.drarano.mydlink.R.string.wizard_okButton;
    public static final int okButtonText = com.drarano.mydlink.R.string.wizard_okButtonText;
    public static final int okText = com.drarano.mydlink.R.string.wizard_okText;
    public static final int otherNetworkLabel = com.drarano.mydlink.R.string.wizard_otherNetworkLabel;
    public static final int pageLoadErrorText = com.drarano.mydlink.R.string.wizard_pageLoadErrorText;
    public static final int passwordDialogButton = com.drarano.mydlink.R.string.wizard_passwordDialogButton;
    public static final int passwordDialogMessage = com.drarano.mydlink.R.string.wizard_passwordDialogMessage;
    public static final int passwordFailButton = com.drarano.mydlink.R.string.wizard_passwordFailButton;
    public static final int passwordFailMessage = com.drarano.mydlink.R.string.wizard_passwordFailMessage;
    public static final int passwordHint = com.drarano.mydlink.R.string.wizard_passwordHint;
    public static final int pendingMessage = com.drarano.mydlink.R.string.wizard_pendingMessage;
    public static final int pendingTitle = com.drarano.mydlink.R.string.wizard_pendingTitle;
    public static final int permissionButton = com.drarano.mydlink.R.string.wizard_permissionButton;
    public static final int permissionMessage = com.drarano.mydlink.R.string.wizard_permissionMessage;
    public static final int pinErrorButton = com.drarano.mydlink.R.string.wizard_pinErrorButton;
    public static final int pinErrorMessage = com.drarano.mydlink.R.string.wizard_pinErrorMessage;
    public static final int poeBulletText = com.drarano.mydlink.R.string.wizard_poeBulletText;
    public static final int poeCubeText = com.drarano.mydlink.R.string.wizard_poeCubeText;
    public static final int poeDomeText = com.drarano.mydlink.R.string.wizard_poeDomeText;
    public static final int powerBulletText = com.drarano.mydlink.R.string.wizard_powerBulletText;
    public static final int powerCubeText = com.drarano.mydlink.R.string.wizard_powerCubeText;
    public static final int powerDefaultText = com.drarano.mydlink.R.string.wizard_powerDefaultText;
    public static final int powerDomeText = com.drarano.mydlink.R.string.wizard_powerDomeText;
    public static final int powerOnOkText = com.drarano.mydlink.R.string.wizard_powerOnOkText;
    public static final int powerOnTitle = com.drarano.mydlink.R.string.wizard_powerOnTitle;
    public static final int powerSopherText = com.drarano.mydlink.R.string.wizard_powerSopherText;
    public static final int previousButton = com.drarano.mydlink.R.string.wizard_previousButton;
    public static final int privacyPolicyTitleText = com.drarano.mydlink.R.string.wizard_privacyPolicyTitleText;
    public static final int qrDialogLeftText = com.drarano.mydlink.R.string.wizard_qrDialogLeftText;
    public static final int qrDialogMessage = com.drarano.mydlink.R.string.wizard_qrDialogMessage;
    public static final int qrDialogTitle = com.drarano.mydlink.R.string.wizard_qrDialogTitle;
    public static final int qrcodeLeftText = com.drarano.mydlink.R.string.wizard_qrcodeLeftText;
    public static final int qrcodeRightText = com.drarano.mydlink.R.string.wizard_qrcodeRightText;
    public static final int qrcodeTitle = com.drarano.mydlink.R.string.wizard_qrcodeTitle;
    public static final int readyRightButton = com.drarano.mydlink.R.string.wizard_readyRightButton;
    public static final int readyTitle = com.drarano.mydlink.R.string.wizard_readyTitle;
    public static final int rescanButton = com.drarano.mydlink.R.string.wizard_rescanButton;
    public static final int rescanCancelButton = com.drarano.mydlink.R.string.wizard_rescanCancelButton;
    public static final int resendEmailMessage = com.drarano.mydlink.R.string.wizard_resendEmailMessage;
    public static final int retryButton = com.drarano.mydlink.R.string.wizard_retryButton;
    public static final int retryDialogButton = com.drarano.mydlink.R.string.wizard_retryDialogButton;
    public static final int retryDialogMessage = com.drarano.mydlink.R.string.wizard_retryDialogMessage;
    public static final int retryDialogNegative = com.drarano.mydlink.R.string.wizard_retryDialogNegative;
    public static final int retryDialogPositive = com.drarano.mydlink.R.string.wizard_retryDialogPositive;
    public static final int retryDialogTitle = com.drarano.mydlink.R.string.wizard_retryDialogTitle;
    public static final int retryMessage = com.drarano.mydlink.R.string.wizard_retryMessage;
    public static final int securityDialogTitle = com.drarano.mydlink.R.string.wizard_securityDialogTitle;
    public static final int securityTitle = com.drarano.mydlink.R.string.wizard_securityTitle;
    public static final int selectDeviceTitle = com.drarano.mydlink.R.string.wizard_selectDeviceTitle;
    public static final int sendingWifiSettings = com.drarano.mydlink.R.string.wizard_sendingWifiSettings;
    public static final int settingWifiMessage = com.drarano.mydlink.R.string.wizard_settingWifiMessage;
    public static final int setupDialogTitle = com.drarano.mydlink.R.string.wizard_setupDialogTitle;
    public static final int setupTitle = com.drarano.mydlink.R.string.wizard_setupTitle;
    public static final int signInErrorMessage = com.drarano.mydlink.R.string.wizard_signInErrorMessage;
    public static final int termsAcceptText = com.drarano.mydlink.R.string.wizard_termsAcceptText;
    public static final int termsDeclineText = com.drarano.mydlink.R.string.wizard_termsDeclineText;
    public static final int termsOfUseTitleText = com.drarano.mydlink.R.string.wizard_termsOfUseTitleText;
    public static final int timeoutDialogButton = com.drarano.mydlink.R.string.wizard_timeoutDialogButton;
    public static final int timeoutDialogMessage = com.drarano.mydlink.R.string.wizard_timeoutDialogMessage;
    public static final int timeoutDialogTitle = com.drarano.mydlink.R.string.wizard_timeoutDialogTitle;
    public static final int timeoutTitle = com.drarano.mydlink.R.string.wizard_timeoutTitle;
    public static final int timeoutToastText = com.drarano.mydlink.R.string.wizard_timeoutToastText;
    public static final int titleTextId = com.drarano.mydlink.R.string.wizard_titleTextId;
    public static final int toolbarTitle = com.drarano.mydlink.R.string.wizard_toolbarTitle;
    public static final int turnOnBluetoothOk = com.drarano.mydlink.R.string.wizard_turnOnBluetoothOk;
    public static final int turnOnBluetoothTitle = com.drarano.mydlink.R.string.wizard_turnOnBluetoothTitle;
    public static final int unableToSeePluginButtonId = com.drarano.mydlink.R.string.wizard_unableToSeePluginButtonId;
    public static final int unsupportedModelRightText = com.drarano.mydlink.R.string.wizard_unsupportedModelRightText;
    public static final int wifiConnectMessage = com.drarano.mydlink.R.string.wizard_wifiConnectMessage;
    public static final int wifiDialogTitle = com.drarano.mydlink.R.string.wizard_wifiDialogTitle;
    public static final int wifiNameLabel = com.drarano.mydlink.R.string.wizard_wifiNameLabel;
    public static final int wifiNameTitle = com.drarano.mydlink.R.string.wizard_wifiNameTitle;
    public static final int wifiPasswordTitle = com.drarano.mydlink.R.string.wizard_wifiPasswordTitle;
    public static final int wifiSetupTitle = com.drarano.mydlink.R.string.wizard_wifiSetupTitle;
    /**
     * wizardTitle ends the list; a new string reaches the screens through this class only after it
     * gets both a wizard_-prefixed resource and a matching line here.
     */
    public static final int wizardTitle = com.drarano.mydlink.R.string.wizard_wizardTitle;
}
