package app.wizard;

/**
 * String resource ids.
 */
public abstract class ResIds {
    /**
     * Every field is a blank final, so each must be assigned exactly once in the static block
     * below. A field with no assignment there, or with two, fails to compile.
     */
    public static final int resIdA;
    /**
     * Among the upper-case names only A has a third, 1-suffixed id. Every other upper-case letter
     * has a plain id and a 0-suffixed one.
     */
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
     * Each lower-case letter has three ids: plain, 0-suffixed and 1-suffixed.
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
        // The values are assigned here rather than at the declarations, so these fields are not
        // compile-time constants. Other classes read them at run time once this class is
        // initialized, their values are not copied into callers, and they cannot serve as case
        // labels in a switch. Nothing in this block reads a field, so the order of assignments is
        // free.
        resIdLowerA = 2131755009;
        resIdLowerA0 = 2131755582;
        resIdLowerA1 = 2131756058;

        // Each value is used as a string resource id, as the class comment says. Nothing here
        // derives one id from another, so copy each number exactly as it is.
        resIdA = 2131755348;
        resIdA0 = 2131755793;
        resIdA1 = 2131756216;

        resIdLowerB = 2131755016;
        resIdLowerB0 = 2131755583;
        resIdLowerB1 = 2131756059;

        resIdB = 2131755390;
        resIdB0 = 2131755819;

        resIdLowerC = 2131755017;
        resIdLowerC0 = 2131755584;
        resIdLowerC1 = 2131756061;

        resIdC = 2131755418;
        resIdC0 = 2131755835;

        resIdLowerD = 2131755018;
        resIdLowerD0 = 2131755589;
        resIdLowerD1 = 2131756062;

        resIdD = 2131755421;
        resIdD0 = 2131755853;

        resIdLowerE = 2131755022;
        resIdLowerE0 = 2131755598;
        resIdLowerE1 = 2131756065;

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

        resIdLowerJ = 2131755180;
        resIdLowerJ0 = 2131755654;
        resIdLowerJ1 = 2131756080;

        resIdJ = 2131755448;
        resIdJ0 = 2131755866;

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

        resIdLowerT = 2131755304;
        resIdLowerT0 = 2131755701;
        resIdLowerT1 = 2131756185;

        resIdT = 2131755522;
        resIdT0 = 2131755981;

        resIdLowerU = 2131755306;
        resIdLowerU0 = 2131755718;
        resIdLowerU1 = 2131756186;

        resIdU = 2131755523;
        resIdU0 = 2131755984;

        resIdLowerV = 2131755308;
        resIdLowerV0 = 2131755719;
        resIdLowerV1 = 2131756188;

        resIdV = 2131755529;
        resIdV0 = 2131755985;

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

        resIdLowerY = 2131755344;
        resIdLowerY0 = 2131755781;
        resIdLowerY1 = 2131756208;

        resIdY = 2131755542;
        resIdY0 = 2131756022;

        resIdLowerZ = 2131755345;
        resIdLowerZ0 = 2131755791;
        resIdLowerZ1 = 2131756214;

        resIdZ = 2131755581;
        resIdZ0 = 2131756048;
    }
}
