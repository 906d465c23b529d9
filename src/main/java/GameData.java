/**
 * Holds the game's shared constants and a little screen-dependent state, all static. Tuning values
 * are ints on a 16.16 fixed-point scale wherever a float comment sits beside them (65536 stands
 * for 1.0), and several thresholds are products computed from those values at class load. The
 * integer id tables and name lists are plain data; LoadingCanvas walks imageNames and
 * animationNames in order to load resources. The text fields and pixel sizes start null or zero
 * and are filled only when initStrings runs, which needs Messages.messages and App's screen size
 * already set.
 */
class GameData {
    /**
     * Pixels per layout unit across and down; both stay 0 until initStrings runs, so every size
     * derived from them is 0 before that.
     */
    static float unitWidth;
    static float unitHeight;
    /**
     * panelWidth, iconSize and courtWidth scale by unitWidth and the other three sizes by
     * unitHeight, each truncated toward zero by an int cast in initStrings.
     */
    static int panelWidth;
    static int panelHeight;
    static int iconSize;
    static int courtWidth;
    static int scoreBoardHeight;
    static int bottomBarHeight;
    /**
     * tuning01 and tuning03 hold the same value. In this block a float comment gives the real
     * value of the fixed-point int: 2254489 / 65536 is 34.4.
     */
    static final int tuning01 = 6728396;
    static final int tuning02 = 2254489; // 34.4F
    static final int tuning03 = 6728396;

    static final int tuning04 = 300;
	static final int tuning05 = 85786;
    /**
     * Equal to the last entry of lookupThresholds.
     */
    static final int tuning06 = 917504;
    static final int tuning07 = 491520;

	static final int tuning08 = 30146; // 0.46F
    /**
     * Written with tuning08's literal rather than its name, so a change to tuning08 must be copied
     * here by hand. The same holds for each mulInt constant below. supportRange repeats tuning12,
     * tackleRange tuning22, farRange tuning24 and interceptRange tuning25. These run at class
     * initialization, so FixedMath must be usable when GameData first loads.
     */
    static final int anchorRadiusSquared = FixedMath.mulInt(30146, 30146);

	static final int tuning10 = 69632; // 1.0625F;
	/**
	 * Equal to the z of leftOffset and rightOffset.
	 */
	static final int tuning11 = 199884;

    /**
     * Equal to lookupThresholds[4]; supportRange is built from this same literal.
     */
    static final int tuning12 = 474415;
	static final int tuning13 = 24576; // 0.375F;
	static final int tuning14 = -1536; // -0.023436F;
	static final int tuning15 = 65536; // 1.0F;
	static final int tuning16 = 0;
	
	static final int tuning17 = 45000;
	static final int supportRange = FixedMath.mulInt(474415, 474415);

	static final int tuning19 = -753664;
	/**
	 * tuning20 and tuning21 are exact negatives, 18.0 and -18.0 on this scale.
	 */
	static final int tuning20 = 1179648; // 18.0F
	static final int tuning21 = -1179648; // -18.0F

	static final int tuning22 = 65536; // 1.0F
	static final int tuning23 = 49152; // 0.75F
	static final int tuning24 = 81920; // 1.25F
	static final int tuning25 = 196608; // 3.0F
	static final int tackleRange = FixedMath.mulInt(65536, 65536);
	static final int farRange = FixedMath.mulInt(81920,81920);
	static final int tuning28 = 112896; // 1.7225F;
	static final int interceptRange = FixedMath.mulInt(196608, 196608);
	static final int tuning30 = 360448; // 5.5F
	static final int tuning31 = 196608; // 3.0F
	static final int tuning32 = 196608; // 3.0F
	static final int tuning33 = 98304; // 1.5F
	/**
	 * maxBand to lowerBand repeat tuning30 to tuning33 in order.
	 */
	static final int maxBand = FixedMath.mulInt(360448,360448);
	static final int forwardBand = FixedMath.mulInt(196608,196608);
	static final int upperBand = FixedMath.mulInt(196608,196608);
	static final int lowerBand = FixedMath.mulInt(98304,98304);
	/**
	 * arriveRange below repeats this literal in the same hand-copied way, so the two must change
	 * together.
	 */
	static final int tuning38 = 32768; // 0.5F
	static final int arriveRange = FixedMath.mulInt(32768,32768);

	/**
	 * Repeats tuning23. lowThreat and mediumThreat repeat tuning41 and tuning42.
	 */
	static final int catchRadius = FixedMath.mulInt(49152,49152);
	static final int tuning41 = 65536; // 1.0F
	static final int tuning42 = 98304; // 1.5F
	static final int lowThreat = FixedMath.mulInt(65536,65536);
	static final int mediumThreat = FixedMath.mulInt(98304,98304);

    static final int tuning45 = 278784;
	static final int tuning46 = 4000;
	static final int tuning47 = 250;

	/**
	 * leftOffset and rightOffset differ only in the sign of x, and both take tuning11's value as
	 * z. centerOffset sits on the z axis at 65536, which is 1.0 on this scale.
	 */
	static final IntVector3 leftOffset = new  IntVector3(-847872,0,199884);
    static final IntVector3 rightOffset = new IntVector3(847872,0,199884);
    static final IntVector3 centerOffset = new IntVector3(0,0,65536);
	
	/**
	 * The M comments use the same scale: -688128 / 65536 is -10.5. Several entries mirror each
	 * other, such as tuning56 and tuning58 at 3.75 and -3.75, or tuning61 and tuning65 at -7 and
	 * 7.
	 */
	static final int tuning51 = -688128; // -10.5M
    static final int tuning52 = 0;
    static final int tuning53 = -983040; // -15.0M
    static final int tuning54 = 0;
    static final int tuning55 = 0;
    static final int tuning56 = 245760; // 3.75M
    static final int tuning57 = 0;
    static final int tuning58 = -245760; // -3.75M
    static final int tuning59 = -32768; // -0.5M
    static final int tuning60 = 0;
    static final int tuning61 = -458752; // -7M
    static final int tuning62 = 245760; // 3.75M
    static final int tuning63 = 32768; // 0.5M
    static final int tuning64 = 0;
    static final int tuning65 = 458752; // 7M
    static final int tuning66 = -245760; // -3.75M

    /**
     * tuning67 and tuning69 are equal at -7, as are tuning71 and tuning73 at 0.5; tuning68 and
     * tuning70 are 3.75 and -3.75.
     */
    static final int tuning67 = -458752; // -7M
    static final int tuning68 = 245760; // 3.75M
    static final int tuning69 = -458752; // -7M
    static final int tuning70 = -245760; // -3.75M
    static final int tuning71 = 32768; // 0.5M
    static final int tuning72 = 0; //  0
    static final int tuning73 = 32768; // 0.5M
    static final int tuning74 = 524288; // 8M
    static final int tuning75 = 18350; //  0.28F

    /**
     * These come in equal pairs: tuning76 and tuning77, tuning78 and tuning79, tuning80 and
     * tuning81, tuning82 and tuning83. Each is declared separately, so editing one leaves its twin
     * as it was.
     */
    static final int tuning76 = 39321; //  0.6F
    static final int tuning77 = 39321;
    static final int tuning78 = 27962; //  0.4267F
    static final int tuning79 = 27962;
    static final int tuning80 = 40049; //  0.611F

    static final int tuning81 = 40049;
    static final int tuning82 = 44938; //  0.6855F
    static final int tuning83 = 44938;
    static final int tuning84 = 43690; //  0.6666F
    static final int tuning85 = 26214; //  0.4F
    static final int tuning86 = 32768; // 0.5F
    static final int tuning87 = 27118; //  0.4137F 
    static final int tuning88 = 32768; // 0.5F 
    /**
     * tuning89 and tuning90 sum to 65535, one short of 65536, just as their comments 0.2307 and
     * 0.7692 add to just under 1.0.
     */
    static final int tuning89 = 15123; //  0.2307F

    static final int tuning90 = 50412; //  0.7692F
    static final int tuning91 = 34952; //  0.533F
	
    /**
     * Nine ids, the same count as sideHistoryIds, frontHistoryIds, rearHistoryIds and roadNodeIds
     * each hold.
     */
    static final int[] modelNames = {
		956683772, 
        754859876, 24714834,
        865548765, 264041902,
        901844788, 597304124,
        824226495, 609776493
    };
		
	/**
	 * Twenty-one ids. This is the only int array here not declared final, so its reference can be
	 * replaced at run time.
	 */
	static int[] nodeNames  = {614619894, 468953681, 478785432, 585124641,983175118, 678430130, 99118003, 716684037,754431372,1036330999,
		71253766,442735821,886391728,863825340,831117942,149106354,19179782,130761326,135231840,329911192, 202609449};
	
	/**
	 * Equal to the length of introNodeIds, which holds sixteen ids.
	 */
	static final int tuning92 = 16;
	static final int[] lineupNodeIds = {717451998, 21287077};
	/**
	 * Twenty ids, as many as each of table05 to table10 and textureIds hold.
	 */
	static final int[] playerBoneIds = {977724550, 342690024, 1031834581, 702623863, 174476769,
          87433412, 440713682, 463638938, 856775636, 660585691,767523593, 58767163, 646551503,
		  104153746, 895414721,117345093, 849429987,788447977, 160984632, 426584218};

	/**
	 * table05 and table06 hold the same ids at indices 2, 3, 4, 10 and 13 to 17, and differ at the
	 * other eleven. table07 with table08, and table09 with table10, agree at exactly those indices
	 * too.
	 */
	static final int[] table05 = {86185523, 332858273, 1041666332, 361286210, 
		184308520, 97265163, 430881931, 600271135, 846943885, 670417442,
		316049982, 48935412, 417358570, 959756327, 905246472,
		966228482, 489309700, 428327690, 521104919, 786704505};

	static final int[] table06 = {159671350, 642709068, 1041666332, 361286210, 
	    184308520, 212585632, 953601734, 354414262, 990688968, 339104901,
	    316049982, 358190641, 675111689, 959756327, 905246472,
	    966228482, 489309700, 428327690, 241895064, 806846870
    };
	
	static final int[] table07 = {76353772, 750715302, 22243741, 351454459, 879601553, 966644910,
		  652691644, 590439384, 236629690, 393492631,
		  325881733, 1034638163, 407526819, 949924576, 158663601, 976060233, 129189413,
		  68207403, 881225206, 1000658856};

	static final int[] table08 = {169503101, 632877317, 22243741, 351454459,
		879601553, 870987943, 963433485, 729159313, 73221105, 744468674,
		325881733, 705719432, 665279938, 949924576, 158663601, 976060233, 129189413,
		68207403, 955516601, 980516491};
	
	static final int[] table09 = {1007219803, 760547053, 12411990, 732119116,
		869769802, 956813159, 662523395, 493134191, 246461441, 383660880,
		738028340, 1044469914, 676046756, 133648999, 148831850, 87849840, 230930874, 781828940,
		906138155, 640538569};
	
	static final int[] table10 = {894406972, 450696258, 12411990, 732119116, 869769802,
		880819694, 100476588, 738991064, 63389354, 754300425, 738028340, 695887681, 418293637,
		133648999, 148831850, 87849840, 230930874, 781828940, 595396314, 620396204};
	
	static final int[] introNodeIds = {
		923902225, 421201005, 1051429586, 392773068, 485218610, 222417383, 129971841,
		364246013, 980857217, 348936652, 192515256, 348358890, 388798384, 815960599, 915557086, 838043956};		
	
	static final int[] endNodeIds = {377479519};
	static final int[] textureIds = {35307253,839687744,211432148,1061056503,458171549,814317102,
		704910950,567577701,951650351,320838300,124647928,74098899,371387329,901101322,
		618126730,654361921,864866131,407622520,1035878116,160883119};

	static final int[] playerAppearanceIds = {337977074, 773195963, 856236645, 254936392,770990226};
	
	static final int[] sideHistoryIds = {
            1006156922, 527542248, 904974267, 883734690, 524959999, 907556516, 881152441, 522377750, 910138765
	    };
	static final int[] frontHistoryIds = {556923065, 878570192, 1045301020, 686526329,
		745990186, 1042718771, 683944080, 748572435, 1040136522};
	static final int[] rearHistoryIds = {662438662, 681361831, 751154684, 1037554273, 
		943198547, 845510410, 587006105, 945780796, 842928161};

	static final int[] roadNodeIds = {1054832069,589588354,948363045,840345912,
            592170603,950945294,784214466,1004494491,428022024};

    /**
     * Twenty-nine values, each from 1 to 8; positionNames also has twenty-nine entries.
     */
    static final int[] awayKitPairs = {1, 3, 3, 2, 6, 1, 1, 5, 3, 1, 1, 6, 8, 6, 4, 2, 3, 4, 3, 2, 2, 7, 7, 8, 7, 1, 6, 3, 1};

	/**
	 * Its 232 entries split evenly into 58 runs of four. In every run the first value lies from 65
	 * to 89, the second from 1 to 8, the third from 1 to 3 and the fourth from 1 to 4.
	 */
	static final int[] laneData = {75, 3, 1, 2, 88, 8, 3, 4, 65, 1, 1, 1, 85, 7, 2, 1, 71, 2, 3, 1,
		80, 5, 1, 2, 76, 4, 1, 2, 83, 6, 3, 1, 79, 5, 1, 3, 85, 7, 2, 4,
		79, 5, 2, 2, 82, 6, 1, 3, 77, 4, 3, 2, 82, 6, 1, 3, 68, 1, 1, 1,
		74, 3, 3, 2, 68, 1, 1, 1, 72, 2, 2, 1, 73, 3, 1, 1, 89, 8, 3, 4,
		78, 4, 3, 1, 82, 6, 1, 3, 78, 4, 1, 3, 82, 6, 3, 4, 74, 3, 1, 2,
		79, 5, 2, 1, 79, 5, 2, 1, 81, 5, 1, 3, 72, 2, 3, 2, 75, 3, 1, 2,
		70, 2, 1, 2, 89, 8, 3, 4, 73, 3, 2, 1, 83, 6, 1, 1, 71, 2, 1, 1,
		70, 5, 2, 3, 75, 3, 3, 2, 81, 5, 1, 1, 69, 1, 2, 1, 73, 3, 1, 2,
		83, 6, 1, 3, 87, 7, 3, 4, 77, 4, 1, 1, 84, 6, 2, 3, 75, 3, 3, 2,
		79, 5, 1, 2, 77, 4, 1, 2, 78, 4, 3, 2, 80, 5, 1, 1, 81, 5, 2, 1,
		79, 5, 1, 2, 83, 6, 3, 4, 81, 5, 1, 3, 73, 6, 2, 2, 78, 4, 2, 2,
		81, 5, 1, 1, 77, 4, 1, 2, 88, 8, 3, 4
	};


    static final String[] actionNames = {
			"steal",
			"rebound",
			"dunk",
			"block"
	};

    /**
     * These five text fields are null until initStrings fills them.
     */
    static String helpText;
    static String creditsText;
    static String[] positionNames;
    static String[] tipTexts;
    static String[] optionLabels;
    /**
     * LoadingCanvas loads each name as "/" + name + ".png" into App.images at the same index, so
     * reordering this list moves images between slots. Its length also counts toward the loading
     * steps.
     */
    static final String[] imageNames = {"cursor", "tablo_left", "arrows", "frame", "tablo_right",
		"tablo_center"};
    /**
     * Empty, so it adds nothing to LoadingCanvas's step count.
     */
    static final String[] animNames = new String[0];
    /**
     * LoadingCanvas builds a BoneAnimation from "anims/" + name for each of these 41 entries, in
     * order, into App.animations at the same index.
     */
    static final String[] animationNames = {
            "stay",
            "move",
            "dribbling_move",
            "dribbling_stay",
            "pass",
            "jumpshot",
            "slamdunk1",
            "slamdunk2",
            "slamdunk3",
            "block",
            "steal",
            "turbospin",
            "backpass",
            "backleftpass",
            "backrightpass",
            "ball_dribbling_move",
            "ball_dribbling_stay",
            "ball_pass",
            "ball_jumpshot",
            "ball_slamdunk1",
            "ball_slamdunk2",
            "ball_slamdunk3",
            "ball_turbospin",
            "ball_backpass",
            "ball_backrightpass",
            "ball_backleftpass",
            "spinningshot",
            "ball_spinningshot",
            "runpass",
            "ball_runpass",
            "ball_start",
            "allstar",
            "ball_allstar",
            "rebound",
            "ball_rebound",
            "menu_player",
            "menu_ball",
            "turbospin1",
            "ball_turbospin1",
            "dribbling_back",
            "ball_dribbling_back"
    };
    /**
     * Seven thresholds against eight entries in each of lookupA to lookupD. lookupThresholds[4]
     * equals tuning12 and lookupThresholds[6] equals tuning06.
     */
    static final int[] lookupThresholds = {119852, 154809, 274661, 394513, 474415, 466583, 917504};
    static final int[] lookupA = {80, 70, 65, 60, 55, 45, 25, 1};
    static final int[] lookupB = {85, 75, 70, 55, 55, 55, 30, 1};
    static final int[] lookupC = {95, 80, 65, 50, 40, 35, 30, 5};
    static final int[] lookupD = {90, 80, 60, 45, 35, 30, 25, 5};

	
    /**
     * Each actionN equals N, from 0 to 40.
     */
    static final int action0 = 0;
    static final int action1 = 1;
    static final int action2 = 2;
    static final int action3 = 3;
    static final int action4 = 4;
    static final int action5 = 5;
    static final int action6 = 6;
    static final int action7 = 7;
    static final int action8 = 8;
    static final int action9 = 9;
    static final int action10 = 10;
    static final int action11 = 11;
    static final int action12 = 12;
    static final int action13 = 13;
    static final int action14 = 14;
    static final int action15 = 15;
    static final int action16 = 16;
    static final int action17 = 17;
    static final int action18 = 18;
    static final int action19 = 19;
    static final int action20 = 20;
    static final int action21 = 21;
    static final int action22 = 22;
    static final int action23 = 23;
    static final int action24 = 24;
    static final int action25 = 25;
    static final int action26 = 26;
    static final int action27 = 27;
    static final int action28 = 28;
    static final int action29 = 29;
    static final int action30 = 30;
    static final int action31 = 31;
    static final int action32 = 32;
    static final int action33 = 33;
    static final int action34 = 34;
    static final int action35 = 35;
    static final int action36 = 36;
    static final int action37 = 37;
    static final int action38 = 38;
    static final int action39 = 39;
    static final int action40 = 40;
    
    /**
     * Must run after Messages.messages is filled and App.screenWidth and App.screenHeight are set,
     * since it reads all three. Calling it again rebuilds every string and size.
     */
    static void initStrings() {
        // Fourteen messages, 71 to 84, are joined with no separator, so any spacing or line breaks
        // must already be inside the messages.
        helpText = Messages.messages[71]
                   + Messages.messages[72]
                   + Messages.messages[73]
                   + Messages.messages[74]
                   + Messages.messages[75]
                   + Messages.messages[76]
                   + Messages.messages[77]
                   + Messages.messages[78]
                   + Messages.messages[79]
                   + Messages.messages[80]
                   + Messages.messages[81]
                   + Messages.messages[82]
                   + Messages.messages[83]
                   + Messages.messages[84];

        // Twenty-five messages, 85 to 109, joined the same way.
        creditsText = Messages.messages[85]
                      + Messages.messages[86]
                      + Messages.messages[87]
                      + Messages.messages[88]
                      + Messages.messages[89]
                      + Messages.messages[90]
                      + Messages.messages[91]
                      + Messages.messages[92]
                      + Messages.messages[93]
                      + Messages.messages[94]
                      + Messages.messages[95]
                      + Messages.messages[96]
                      + Messages.messages[97]
                      + Messages.messages[98]
                      + Messages.messages[99]
                      + Messages.messages[100]
                      + Messages.messages[101]
                      + Messages.messages[102]
                      + Messages.messages[103]
                      + Messages.messages[104]
                      + Messages.messages[105]
                      + Messages.messages[106]
                      + Messages.messages[107]
                      + Messages.messages[108]
                      + Messages.messages[109];

        // Twenty-nine entries drawn out of order from messages 110 to 139, with 133 left out. An
        // index here is therefore not the message number minus 110: positionNames[0] is message
        // 134 and positionNames[21] is message 110.
        positionNames = new String[]{
                Messages.messages[134],
                Messages.messages[125],
                Messages.messages[114],
                Messages.messages[116],
                Messages.messages[120],
                Messages.messages[139],
                Messages.messages[130],
                Messages.messages[111],
                Messages.messages[124],
                Messages.messages[132],
                Messages.messages[119],
                Messages.messages[137],
                Messages.messages[126],
                Messages.messages[131],
                Messages.messages[123],
                Messages.messages[129],
                Messages.messages[118],
                Messages.messages[135],
                Messages.messages[117],
                Messages.messages[138],
                Messages.messages[127],
                Messages.messages[110],
                Messages.messages[112],
                Messages.messages[121],
                Messages.messages[128],
                Messages.messages[122],
                Messages.messages[136],
                Messages.messages[115],
                Messages.messages[113],
        };

        // Fifty-eight entries in order, so tipTexts[i] is message 140 + i.
        tipTexts = new String[]{
                Messages.messages[140], Messages.messages[141], Messages.messages[142], Messages.messages[143],
                Messages.messages[144], Messages.messages[145], Messages.messages[146], Messages.messages[147],
                Messages.messages[148], Messages.messages[149], Messages.messages[150], Messages.messages[151],
                Messages.messages[152], Messages.messages[153], Messages.messages[154], Messages.messages[155],
                Messages.messages[156], Messages.messages[157], Messages.messages[158], Messages.messages[159],
                Messages.messages[160], Messages.messages[161], Messages.messages[162], Messages.messages[163],
                Messages.messages[164], Messages.messages[165], Messages.messages[166], Messages.messages[167],
                Messages.messages[168], Messages.messages[169], Messages.messages[170], Messages.messages[171],
                Messages.messages[172], Messages.messages[173], Messages.messages[174], Messages.messages[175],
                Messages.messages[176], Messages.messages[177], Messages.messages[178], Messages.messages[179],
                Messages.messages[180], Messages.messages[181], Messages.messages[182], Messages.messages[183],
                Messages.messages[184], Messages.messages[185], Messages.messages[186], Messages.messages[187],
                Messages.messages[188], Messages.messages[189], Messages.messages[190], Messages.messages[191],
                Messages.messages[192], Messages.messages[193], Messages.messages[194], Messages.messages[195],
                Messages.messages[196], Messages.messages[197]
        };

        // The middle label comes from message 60, outside the 198 to 199 run around it.
        optionLabels = new String[]{
                Messages.messages[198],
                Messages.messages[60],
                Messages.messages[199]
        };
        
		// Sizes scale a 171 by 208 layout. With App.screenWidth 342 and App.screenHeight 416 both
		// units are 2.0. That gives panelWidth 342, iconSize 128, courtWidth 336, panelHeight 130,
		// scoreBoardHeight 182 and bottomBarHeight 368.
		unitWidth = App.screenWidth / 171.0F; //Layout unit is 171x208
	    unitHeight = App.screenHeight / 208.0F;
	    panelWidth = (int)(171.0F * unitWidth);
	    panelHeight = (int)(65.0F * unitHeight);
	    // The casts truncate. With App.screenWidth 240, unitWidth is about 1.4035, so iconSize is
	    // (int) 89.8 = 89 and courtWidth is (int) 235.8 = 235.
	    iconSize = (int)(64.0F * unitWidth);
	    courtWidth = (int)(168.0F * unitWidth);
	    scoreBoardHeight = (int)(91.0F * unitHeight);
	    bottomBarHeight = (int)(184.0F * unitHeight);
	}

}
