package appres;

/**
 * Holds 137 int fields named by letter and suffix, each assigned once in the static initializer
 * below. Because they are set there rather than by an initializer expression, they are not
 * constant variables. Other classes therefore read them at run time instead of inlining them, and
 * they cannot be used as switch case labels. The class is abstract and has only static members, so
 * it is used only through its name.
 */
public abstract class ViewIds {
	/**
	 * Uppercase A to G each come in three forms: plain, 0 and 1.
	 */
	public static final int viewIdA;

	public static final int viewIdA0;

	public static final int viewIdA1;

	public static final int viewIdB;

	public static final int viewIdB0;

	public static final int viewIdB1;

	public static final int viewIdC;

	public static final int viewIdC0;

	public static final int viewIdC1;

	public static final int viewIdD;

	public static final int viewIdD0;

	public static final int viewIdD1;

	public static final int viewIdE;

	public static final int viewIdE0;

	public static final int viewIdE1;

	public static final int viewIdF;

	public static final int viewIdF0;

	public static final int viewIdF1;

	public static final int viewIdG;

	public static final int viewIdG0;

	public static final int viewIdG1;

	/**
	 * From H to Z the uppercase names have only the plain and 0 forms.
	 */
	public static final int viewIdH;

	public static final int viewIdH0;

	public static final int viewIdI;

	public static final int viewIdI0;

	public static final int viewIdJ;

	public static final int viewIdJ0;

	public static final int viewIdK;

	public static final int viewIdK0;

	public static final int viewIdL;

	public static final int viewIdL0;

	public static final int viewIdM;

	public static final int viewIdM0;

	public static final int viewIdN;

	public static final int viewIdN0;

	public static final int viewIdO;

	public static final int viewIdO0;

	public static final int viewIdP;

	public static final int viewIdP0;

	public static final int viewIdQ;

	public static final int viewIdQ0;

	public static final int viewIdR;

	public static final int viewIdR0;

	public static final int viewIdS;

	public static final int viewIdS0;

	public static final int viewIdT;

	public static final int viewIdT0;

	public static final int viewIdU;

	public static final int viewIdU0;

	public static final int viewIdV;

	public static final int viewIdV0;

	public static final int viewIdW;

	public static final int viewIdW0;

	public static final int viewIdX;

	public static final int viewIdX0;

	public static final int viewIdY;

	public static final int viewIdY0;

	public static final int viewIdZ;

	public static final int viewIdZ0;

	/**
	 * Each lowercase letter from a to z has all three forms: plain, 0 and 1.
	 */
	public static final int viewIdLowerA;

	public static final int viewIdLowerA0;

	public static final int viewIdLowerA1;

	public static final int viewIdLowerB;

	public static final int viewIdLowerB0;

	public static final int viewIdLowerB1;

	public static final int viewIdLowerC;

	public static final int viewIdLowerC0;

	public static final int viewIdLowerC1;

	public static final int viewIdLowerD;

	public static final int viewIdLowerD0;

	public static final int viewIdLowerD1;

	public static final int viewIdLowerE;

	public static final int viewIdLowerE0;

	public static final int viewIdLowerE1;

	public static final int viewIdLowerF;

	public static final int viewIdLowerF0;

	public static final int viewIdLowerF1;

	public static final int viewIdLowerG;

	public static final int viewIdLowerG0;

	public static final int viewIdLowerG1;

	public static final int viewIdLowerH;

	public static final int viewIdLowerH0;

	public static final int viewIdLowerH1;

	public static final int viewIdLowerI;

	public static final int viewIdLowerI0;

	public static final int viewIdLowerI1;

	public static final int viewIdLowerJ;

	public static final int viewIdLowerJ0;

	public static final int viewIdLowerJ1;

	public static final int viewIdLowerK;

	public static final int viewIdLowerK0;

	public static final int viewIdLowerK1;

	public static final int viewIdLowerL;

	public static final int viewIdLowerL0;

	public static final int viewIdLowerL1;

	public static final int viewIdLowerM;

	public static final int viewIdLowerM0;

	public static final int viewIdLowerM1;

	public static final int viewIdLowerN;

	public static final int viewIdLowerN0;

	public static final int viewIdLowerN1;

	public static final int viewIdLowerO;

	public static final int viewIdLowerO0;

	public static final int viewIdLowerO1;

	public static final int viewIdLowerP;

	public static final int viewIdLowerP0;

	public static final int viewIdLowerP1;

	public static final int viewIdLowerQ;

	public static final int viewIdLowerQ0;

	public static final int viewIdLowerQ1;

	public static final int viewIdLowerR;

	public static final int viewIdLowerR0;

	public static final int viewIdLowerR1;

	public static final int viewIdLowerS;

	public static final int viewIdLowerS0;

	public static final int viewIdLowerS1;

	public static final int viewIdLowerT;

	public static final int viewIdLowerT0;

	public static final int viewIdLowerT1;

	public static final int viewIdLowerU;

	public static final int viewIdLowerU0;

	public static final int viewIdLowerU1;

	public static final int viewIdLowerV;

	public static final int viewIdLowerV0;

	public static final int viewIdLowerV1;

	public static final int viewIdLowerW;

	public static final int viewIdLowerW0;

	public static final int viewIdLowerW1;

	public static final int viewIdLowerX;

	public static final int viewIdLowerX0;

	public static final int viewIdLowerX1;

	public static final int viewIdLowerY;

	public static final int viewIdLowerY0;

	public static final int viewIdLowerY1;

	public static final int viewIdLowerZ;

	public static final int viewIdLowerZ0;

	public static final int viewIdLowerZ1;

	static {
		// Each blank static final above must be assigned exactly once in this block, and a missing
		// or repeated assignment is a compile error. Within each of the six groups (plain, 0 and
		// 1, in either case) the values rise with the letter. The groups occupy separate ranges,
		// so all 137 values differ.
		viewIdA = 2131296589;
		// The uppercase 0 values run from 2131297272 to 2131297454, above every lowercase 0 value
		// and below every lowercase 1 value.
		viewIdA0 = 2131297272;
		// The uppercase 1 values, from 2131297595 to 2131297615, are the highest in the class.
		viewIdA1 = 2131297595;
		viewIdB = 2131296597;
		viewIdB0 = 2131297273;
		viewIdB1 = 2131297597;
		viewIdC = 2131296599;
		viewIdC0 = 2131297282;
		viewIdC1 = 2131297602;
		viewIdD = 2131296602;
		viewIdD0 = 2131297283;
		viewIdD1 = 2131297603;
		viewIdE = 2131296608;
		viewIdE0 = 2131297291;
		viewIdE1 = 2131297606;
		viewIdF = 2131296616;
		viewIdF0 = 2131297293;
		viewIdF1 = 2131297607;
		viewIdG = 2131296632;
		viewIdG0 = 2131297299;
		viewIdG1 = 2131297615;
		// From here on the uppercase letters get no 1 form.
		viewIdH = 2131296658;
		viewIdH0 = 2131297345;
		viewIdI = 2131296669;
		viewIdI0 = 2131297346;
		viewIdJ = 2131296691;
		viewIdJ0 = 2131297354;
		viewIdK = 2131296692;
		viewIdK0 = 2131297375;
		viewIdL = 2131296693;
		viewIdL0 = 2131297387;
		viewIdM = 2131296697;
		viewIdM0 = 2131297400;
		viewIdN = 2131296704;
		viewIdN0 = 2131297401;
		viewIdO = 2131296756;
		viewIdO0 = 2131297402;
		viewIdP = 2131296765;
		viewIdP0 = 2131297403;
		viewIdQ = 2131296767;
		viewIdQ0 = 2131297404;
		viewIdR = 2131296769;
		viewIdR0 = 2131297413;
		viewIdS = 2131296788;
		viewIdS0 = 2131297414;
		viewIdT = 2131296798;
		viewIdT0 = 2131297415;
		viewIdU = 2131296815;
		viewIdU0 = 2131297430;
		viewIdV = 2131296827;
		viewIdV0 = 2131297431;
		viewIdW = 2131296828;
		viewIdW0 = 2131297436;
		viewIdX = 2131296860;
		viewIdX0 = 2131297452;
		viewIdY = 2131296861;
		viewIdY0 = 2131297453;
		viewIdZ = 2131296862;
		viewIdZ0 = 2131297454;
		// The lowercase plain values run from 2131296261 up to 2131296588, which is one below
		// viewIdA, so they sit under every uppercase plain value.
		viewIdLowerA = 2131296261;
		// The lowercase 0 values run from 2131296865 to 2131297243, between the uppercase plain
		// and uppercase 0 ranges.
		viewIdLowerA0 = 2131296865;
		// The lowercase 1 values run from 2131297475 to 2131297571, between the uppercase 0 and
		// uppercase 1 ranges.
		viewIdLowerA1 = 2131297475;
		viewIdLowerB = 2131296274;
		viewIdLowerB0 = 2131296866;
		viewIdLowerB1 = 2131297476;
		viewIdLowerC = 2131296394;
		viewIdLowerC0 = 2131296867;
		viewIdLowerC1 = 2131297477;
		viewIdLowerD = 2131296418;
		viewIdLowerD0 = 2131296950;
		viewIdLowerD1 = 2131297478;
		viewIdLowerE = 2131296420;
		viewIdLowerE0 = 2131296951;
		viewIdLowerE1 = 2131297479;
		viewIdLowerF = 2131296422;
		viewIdLowerF0 = 2131297004;
		viewIdLowerF1 = 2131297488;
		viewIdLowerG = 2131296424;
		viewIdLowerG0 = 2131297035;
		viewIdLowerG1 = 2131297522;
		viewIdLowerH = 2131296426;
		viewIdLowerH0 = 2131297064;
		viewIdLowerH1 = 2131297523;
		viewIdLowerI = 2131296427;
		viewIdLowerI0 = 2131297065;
		viewIdLowerI1 = 2131297524;
		viewIdLowerJ = 2131296428;
		viewIdLowerJ0 = 2131297092;
		viewIdLowerJ1 = 2131297525;
		viewIdLowerK = 2131296434;
		viewIdLowerK0 = 2131297093;
		viewIdLowerK1 = 2131297526;
		viewIdLowerL = 2131296437;
		viewIdLowerL0 = 2131297094;
		viewIdLowerL1 = 2131297527;
		viewIdLowerM = 2131296442;
		viewIdLowerM0 = 2131297100;
		viewIdLowerM1 = 2131297528;
		viewIdLowerN = 2131296443;
		viewIdLowerN0 = 2131297112;
		viewIdLowerN1 = 2131297529;
		viewIdLowerO = 2131296483;
		viewIdLowerO0 = 2131297119;
		viewIdLowerO1 = 2131297530;
		viewIdLowerP = 2131296485;
		viewIdLowerP0 = 2131297138;
		viewIdLowerP1 = 2131297531;
		viewIdLowerQ = 2131296523;
		viewIdLowerQ0 = 2131297140;
		viewIdLowerQ1 = 2131297532;
		viewIdLowerR = 2131296524;
		viewIdLowerR0 = 2131297141;
		viewIdLowerR1 = 2131297536;
		viewIdLowerS = 2131296527;
		viewIdLowerS0 = 2131297153;
		viewIdLowerS1 = 2131297537;
		viewIdLowerT = 2131296528;
		viewIdLowerT0 = 2131297158;
		viewIdLowerT1 = 2131297556;
		viewIdLowerU = 2131296529;
		viewIdLowerU0 = 2131297160;
		viewIdLowerU1 = 2131297557;
		viewIdLowerV = 2131296540;
		viewIdLowerV0 = 2131297162;
		viewIdLowerV1 = 2131297559;
		viewIdLowerW = 2131296545;
		viewIdLowerW0 = 2131297165;
		viewIdLowerW1 = 2131297562;
		viewIdLowerX = 2131296553;
		viewIdLowerX0 = 2131297225;
		viewIdLowerX1 = 2131297563;
		viewIdLowerY = 2131296556;
		viewIdLowerY0 = 2131297233;
		viewIdLowerY1 = 2131297570;
		viewIdLowerZ = 2131296588;
		viewIdLowerZ0 = 2131297243;
		// A new field must take a value outside all six ranges above, or it will equal an existing
		// one.
		viewIdLowerZ1 = 2131297571;
	}
}
