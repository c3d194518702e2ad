/*
 * Holds fixed integer tables: int arrays of attribute ids, and int constants that each give a
 * position inside one of those arrays. A reader pairs an array with an index constant whose name
 * starts with that array's name, so a constant means nothing against any other array. Each array
 * lists its ids in ascending order, and each index constant is below its array's length. The int
 * constants are compile-time constants that Java copies into the classes that use them, so
 * changing one needs those classes recompiled; the arrays are built once when the class loads.
 */
package app.resources;

// Attribute id arrays, named after their first attribute id (with the length where two share it),
// and index constants into them, named after their array and the attribute id found at that index.
public final class ResourceIds {

    /**
     * Index 3 of ATTRS_7F04003F_LEN6 holds 2130903427. The same id sits at index 13 of
     * ATTRS_7F04003F_LEN29, named by the _LEN29_7F040183 constant; reading LEN29 with this 3 gives
     * 2130903257 instead, so the _LEN6 or _LEN29 part of the name must match the array used.
     */
    public static final int ATTRS_7F04003F_LEN6_7F040183 = 3;
    /**
     * Selects 2130903955 from the 127-entry ATTRS_01010057, whose valid indexes run 0 to 126. Only
     * slots 0, 1, 86 and 116 through 126 of that array have a constant in this class.
     */
    public static final int ATTRS_01010057_7F040393 = 118;
    /**
     * Selects 2130903075 from ATTRS_01010002. Every one of that array's 23 slots, 0 through 22,
     * has its own constant here.
     */
    public static final int ATTRS_01010002_7F040023 = 15;
    /**
     * Selects 2130903408 from the 16-entry ATTRS_01010095, where slots 6 to 9 have no constant.
     * The same id is at index 15 of ATTRS_01010034_LEN21, and no constant names it there.
     */
    public static final int ATTRS_01010095_7F040170 = 12;
    public static final int ATTRS_7F04003F_LEN6_7F040304 = 4;
    public static final int ATTRS_01010057_7F040394 = 119;
    public static final int ATTRS_01010002_7F04002D = 16;
    public static final int ATTRS_01010095_7F040179 = 13;
    public static final int ATTRS_7F04003F_LEN6_7F040368 = 5;
    public static final int ATTRS_01010057_7F040395 = 120;
    public static final int ATTRS_01010002_7F0400D8 = 17;
    public static final int ATTRS_01010095_7F04032C = 14;
    public static final int ATTRS_01010057_7F040396 = 121;
    public static final int ATTRS_01010002_7F04019A = 18;
    public static final int ATTRS_01010095_7F040348 = 15;
    /**
     * A constant whose name repeats its array's own prefix is always 0, pointing at the array's
     * first id, here 16842994.
     */
    public static final int ATTRS_010100F2_010100F2 = 0;
    public static final int ATTRS_01010057_7F040397 = 122;
    public static final int ATTRS_01010002_7F04019B = 19;
    public static final int ATTRS_010100F2_7F040075 = 1;
    public static final int ATTRS_01010057_7F040398 = 123;
    public static final int ATTRS_01010002_7F040268 = 20;
    /**
     * ATTRS_010100AF_LEN30 and ATTRS_010100AF_LEN9 both start with 16842927, so index 0 reads the
     * same id from either. They part at index 1: 16843072 in LEN30, 16842948 in LEN9.
     */
    public static final int ATTRS_010100AF_LEN30_010100AF = 0;
    public static final int ATTRS_010100F2_7F040076 = 2;
    public static final int ATTRS_01010057_7F040399 = 124;
    public static final int ATTRS_01010002_7F0402D3 = 21;
    public static final int ATTRS_010100AF_LEN30_7F040074 = 2;
    public static final int ATTRS_010100F2_7F040216 = 3;
    public static final int ATTRS_01010057_7F04039A = 125;
    public static final int ATTRS_01010002_7F04036F = 22;
    public static final int ATTRS_010100AF_LEN30_7F0400B4 = 3;
    public static final int ATTRS_010100F2_7F040217 = 4;
    public static final int ATTRS_01010057_7F04039B = 126;
    public static final int ATTRS_010100AF_LEN30_7F0400B5 = 4;
    public static final int ATTRS_010100F2_7F04025E = 5;
    /**
     * Selects 16843052 from ATTRS_010100AE, which has nine ids. Only slots 1, 5, 7 and 8 have
     * constants, so its first id, 16842926, has none here.
     */
    public static final int ATTRS_010100AE_0101012C = 1;
    /**
     * Both this constant (5) and ATTRS_7F04003F_LEN29_7F0400D9 (3) locate 2130903257, each in its
     * own array. LEN30 at index 3 is 2130903220, so swapping the two reads a different id.
     */
    public static final int ATTRS_010100AF_LEN30_7F0400D9 = 5;
    public static final int ATTRS_010100F2_7F0402D9 = 6;
    public static final int ATTRS_7F04002B_7F04002B = 0;
    public static final int ATTRS_010100AE_01010130 = 5;
    public static final int ATTRS_010100AF_LEN30_7F0400DA = 6;
    public static final int ATTRS_010100F2_7F0402DB = 7;
    public static final int ATTRS_010100AE_7F040294 = 7;
    public static final int ATTRS_010100AF_LEN30_7F0400DB = 7;
    public static final int ATTRS_01010107_01010107 = 0;
    public static final int ATTRS_010100AE_7F0402FF = 8;
    public static final int ATTRS_010100AF_LEN30_7F0400DC = 8;
    /**
     * Selects 2130903788. Slot 0 of ATTRS_01010119, 16843033, has no constant here, so this
     * array's constants start at 1.
     */
    public static final int ATTRS_01010119_7F0402EC = 1;
    public static final int ATTRS_01010107_7F040073 = 1;
    public static final int ATTRS_010100AF_LEN30_7F0400DD = 9;
    public static final int ATTRS_01010119_7F04035C = 2;
    public static final int ATTRS_01010107_7F04007A = 2;
    public static final int ATTRS_01010176_01010176 = 0;
    public static final int ATTRS_010100AF_LEN30_7F0400DE = 10;
    public static final int ATTRS_01010119_7F04035D = 3;
    public static final int ATTRS_01010107_7F04007B = 3;
    /**
     * Selects 2130903663, the last of the three ids in ATTRS_01010176; the middle one, 16843465,
     * has no constant.
     */
    public static final int ATTRS_01010176_7F04026F = 2;
    public static final int ATTRS_010100AF_LEN30_7F040221 = 11;
    public static final int ATTRS_010100AF_LEN30_7F040222 = 12;
    public static final int ATTRS_01010142_01010142 = 0;
    public static final int ATTRS_010100AF_LEN9_010100AF = 0;
    public static final int ATTRS_7F040271_7F040271 = 0;
    public static final int ATTRS_010100AF_LEN30_7F040241 = 13;
    public static final int ATTRS_01010142_7F040358 = 1;
    public static final int ATTRS_010100AF_LEN9_010100C4 = 1;
    public static final int ATTRS_7F040271_7F040277 = 1;
    public static final int ATTRS_010100AF_LEN30_7F040249 = 14;
    public static final int ATTRS_01010142_7F040359 = 2;
    public static final int ATTRS_010100AF_LEN9_01010126 = 2;
    public static final int ATTRS_010100AF_LEN30_7F04025F = 15;
    public static final int ATTRS_01010142_7F04035A = 3;
    public static final int ATTRS_010100AF_LEN9_01010127 = 3;
    public static final int ATTRS_010100DA_010100DA = 0;
    public static final int ATTRS_010100AF_LEN30_7F040260 = 16;
    public static final int ATTRS_010100AF_LEN9_01010128 = 4;
    public static final int ATTRS_010100DA_0101011F = 1;
    public static final int ATTRS_010100AF_LEN30_7F04028F = 17;
    /**
     * Index 0 of the seven-entry ATTRS_01010034_LEN7 holds 16842804. Its constants cover all seven
     * slots, 0 to 6.
     */
    public static final int ATTRS_01010034_LEN7_01010034 = 0;
    public static final int ATTRS_010100AF_LEN9_7F040115 = 5;
    public static final int ATTRS_010100DA_01010220 = 2;
    public static final int ATTRS_010100AF_LEN30_7F040301 = 18;
    public static final int ATTRS_01010034_LEN7_0101016D = 1;
    public static final int ATTRS_010100AF_LEN9_7F040117 = 6;
    public static final int ATTRS_010100DA_01010264 = 3;
    public static final int ATTRS_010100AF_LEN30_7F040302 = 19;
    public static final int ATTRS_01010034_LEN7_0101016E = 2;
    public static final int ATTRS_010100AF_LEN9_7F040248 = 7;
    public static final int ATTRS_010100DA_7F0400AC = 4;
    public static final int ATTRS_010100AF_LEN30_7F040303 = 20;
    public static final int ATTRS_01010034_LEN7_0101016F = 3;
    public static final int ATTRS_010100AF_LEN9_7F0402D5 = 8;
    public static final int ATTRS_010100DA_7F0400D1 = 5;
    public static final int ATTRS_010100AF_LEN30_7F04035E = 21;
    public static final int ATTRS_01010034_LEN7_01010170 = 4;
    public static final int ATTRS_010100DA_7F04010C = 6;
    public static final int ATTRS_010100AF_LEN30_7F040360 = 22;
    public static final int ATTRS_7F04003F_LEN29_7F04003F = 0;
    public static final int ATTRS_01010034_LEN7_01010392 = 5;
    public static final int ATTRS_010102AC_010102AC = 0;
    public static final int ATTRS_010100DA_7F04017F = 7;
    public static final int ATTRS_010100AF_LEN30_7F040361 = 23;
    public static final int ATTRS_7F04003F_LEN29_7F040046 = 1;
    public static final int ATTRS_01010034_LEN7_01010393 = 6;
    public static final int ATTRS_010102AC_010102AD = 1;
    public static final int ATTRS_010100DA_7F04019C = 8;
    public static final int ATTRS_010100AF_LEN30_7F040362 = 24;
    public static final int ATTRS_7F04003F_LEN29_7F040047 = 2;
    public static final int ATTRS_010100DA_7F0401CB = 9;
    public static final int ATTRS_010100AF_LEN30_7F040363 = 25;
    public static final int ATTRS_7F04003F_LEN29_7F0400D9 = 3;
    /**
     * ATTRS_01010034_LEN21 shares its first id, 16842804, with LEN7, but its constants start at 1
     * and skip 15, 16, 19 and 20. Those four slots hold 2130903408, 2130903417, 2130903852 and
     * 2130903880, which ATTRS_01010095 names at its indexes 12 to 15.
     */
    public static final int ATTRS_01010034_LEN21_7F040039 = 1;
    public static final int ATTRS_0101000E_0101000E = 0;
    public static final int ATTRS_010100DA_7F040299 = 10;
    public static final int ATTRS_010100AF_LEN30_7F040364 = 26;
    public static final int ATTRS_7F04003F_LEN29_7F0400DD = 7;
    public static final int ATTRS_01010034_LEN21_7F04003A = 2;
    public static final int ATTRS_0101000E_010100D0 = 1;
    public static final int ATTRS_010100DA_7F04029A = 11;
    public static final int ATTRS_010100AF_LEN30_7F040365 = 27;
    public static final int ATTRS_7F04003F_LEN29_7F040104 = 9;
    public static final int ATTRS_01010034_LEN21_7F04003B = 3;
    public static final int ATTRS_0101000E_01010194 = 2;
    public static final int ATTRS_010100DA_7F0402C2 = 12;
    public static final int ATTRS_010100AF_LEN30_7F040366 = 28;
    public static final int ATTRS_7F04003F_LEN29_7F040114 = 10;
    public static final int ATTRS_01010034_LEN21_7F04003C = 4;
    public static final int ATTRS_0101000E_010101DE = 3;
    public static final int ATTRS_010100DA_7F0402C3 = 13;
    public static final int ATTRS_010100AF_LEN30_7F040367 = 29;
    public static final int ATTRS_7F04003F_LEN29_7F04012D = 12;
    public static final int ATTRS_01010034_LEN21_7F04003D = 5;
    public static final int ATTRS_0101000E_010101DF = 4;
    public static final int ATTRS_010100DA_7F040300 = 14;
    public static final int ATTRS_7F04003F_LEN29_7F040183 = 13;
    public static final int ATTRS_01010034_LEN21_7F04011D = 6;
    public static final int ATTRS_0101000E_010101E0 = 5;
    public static final int ATTRS_010100DA_7F040308 = 15;
    public static final int ATTRS_01010000_01010000 = 0;
    public static final int ATTRS_7F04003F_LEN29_7F04018A = 14;
    public static final int ATTRS_01010034_LEN21_7F04011E = 7;
    public static final int ATTRS_010100DA_7F04038B = 16;
    /**
     * Selects 2130903882, the last of ATTRS_01010000's five ids; slots 1 to 3 have no constant.
     */
    public static final int ATTRS_01010000_7F04034A = 4;
    public static final int ATTRS_7F04003F_LEN29_7F040190 = 15;
    public static final int ATTRS_01010034_LEN21_7F04011F = 8;
    public static final int ATTRS_01010002_01010002 = 0;
    public static final int ATTRS_7F04003F_LEN29_7F040194 = 17;
    public static final int ATTRS_01010034_LEN21_7F040120 = 9;
    public static final int ATTRS_01010002_0101000E = 1;
    public static final int ATTRS_010100B2_010100B2 = 0;
    public static final int ATTRS_010100D4_010100D4 = 0;
    public static final int ATTRS_7F04003F_LEN29_7F040221 = 20;
    public static final int ATTRS_01010034_LEN21_7F040122 = 10;
    public static final int ATTRS_01010002_010100D0 = 2;
    public static final int ATTRS_010100B2_01010176 = 1;
    public static final int ATTRS_010100D4_7F040048 = 1;
    public static final int ATTRS_7F04003F_LEN29_7F04028F = 22;
    public static final int ATTRS_01010034_LEN21_7F040123 = 11;
    public static final int ATTRS_01010002_01010106 = 3;
    public static final int ATTRS_010100B2_0101017B = 2;
    public static final int ATTRS_010100D4_7F040049 = 2;
    public static final int ATTRS_7F04003F_LEN29_7F040301 = 25;
    public static final int ATTRS_01010034_LEN21_7F040124 = 12;
    /**
     * Selects 16843156 from ATTRS_01010002. In ATTRS_0101000E the same id is index 2
     * (ATTRS_0101000E_01010194), because ATTRS_01010002 has two ids ahead of it that
     * ATTRS_0101000E lacks.
     */
    public static final int ATTRS_01010002_01010194 = 4;
    public static final int ATTRS_010100B2_01010262 = 3;
    public static final int ATTRS_7F04003F_LEN29_7F040304 = 26;
    public static final int ATTRS_01010034_LEN21_7F040125 = 13;
    public static final int ATTRS_01010002_010101DE = 5;
    public static final int ATTRS_010100B2_7F04028F = 4;
    public static final int ATTRS_010100D0_010100D0 = 0;
    public static final int ATTRS_7F04003F_LEN29_7F04035E = 27;
    public static final int ATTRS_01010034_LEN21_7F04015A = 14;
    public static final int ATTRS_01010002_010101DF = 6;
    public static final int ATTRS_010100D0_010100F2 = 1;
    public static final int ATTRS_7F04003F_LEN29_7F040368 = 28;
    public static final int ATTRS_01010034_LEN21_7F0401CA = 17;
    public static final int ATTRS_01010002_010101E1 = 7;
    public static final int ATTRS_01010095_01010095 = 0;
    public static final int ATTRS_010100D0_010100F3 = 2;
    public static final int ATTRS_01010034_LEN21_7F04020F = 18;
    public static final int ATTRS_01010002_010101E2 = 8;
    public static final int ATTRS_01010095_01010096 = 1;
    /**
     * ATTRS_010100B3 holds a single id, so 0 is its only valid index; ATTRS_0101013F and
     * ATTRS_7F04002B are the same case.
     */
    public static final int ATTRS_010100B3_010100B3 = 0;
    public static final int ATTRS_01010002_010101E3 = 9;
    public static final int ATTRS_01010095_01010097 = 2;
    public static final int ATTRS_01010057_01010057 = 0;
    public static final int ATTRS_01010002_010101E4 = 10;
    public static final int ATTRS_01010095_01010098 = 3;
    public static final int ATTRS_0101013F_0101013F = 0;
    public static final int ATTRS_01010057_010100AE = 1;
    public static final int ATTRS_01010002_010101E5 = 11;
    public static final int ATTRS_01010095_0101009A = 4;
    /**
     * Selects 2130903672 from ATTRS_01010057. Because each array is in ascending order, inserting
     * a smaller id in its sorted place would move this one to 87 and push every later constant, up
     * to 126, up by one as well.
     */
    public static final int ATTRS_01010057_7F040278 = 86;
    public static final int ATTRS_01010002_0101026F = 12;
    public static final int ATTRS_01010095_0101009B = 5;
    /**
     * Index 0 of ATTRS_7F04003F_LEN6 holds 2130903103. Its slot 1, 2130903110, has no LEN6
     * constant, even though ATTRS_7F04003F_LEN29_7F040046 names the same id at LEN29's index 1.
     */
    public static final int ATTRS_7F04003F_LEN6_7F04003F = 0;
    public static final int ATTRS_01010057_7F040389 = 116;
    public static final int ATTRS_01010002_7F04000D = 13;
    public static final int ATTRS_01010095_010103AC = 10;
    public static final int ATTRS_7F04003F_LEN6_7F0400B3 = 2;
    public static final int ATTRS_01010057_7F040392 = 117;
    public static final int ATTRS_01010002_7F040021 = 14;
    public static final int ATTRS_01010095_01010585 = 11;
    /**
     * Twenty-nine ids in ascending order. Five of the six ids in ATTRS_7F04003F_LEN6 also appear
     * here at other positions; 2130903219 is the one that does not. Only the array reference is
     * final, so elements can still be assigned, and every reader shares this one array, so it must
     * be treated as read-only.
     */
    public static final int[] ATTRS_7F04003F_LEN29 = {
        2130903103, 
        2130903110, 
        2130903111, 
        2130903257, 
        2130903258, 
        2130903259, 
        2130903260, 
        2130903261, 
        2130903262, 
        2130903300, 
        2130903316, 
        2130903317, 
        2130903341, 
        2130903427, 
        2130903434, 
        2130903440, 
        2130903441, 
        2130903444, 
        2130903457, 
        2130903475, 
        2130903585, 
        2130903650, 
        2130903695, 
        2130903703, 
        2130903704, 
        2130903809, 
        2130903812, 
        2130903902, 
        2130903912
    };
    public static final int[] ATTRS_010100B3 = {
        16842931
    };
    public static final int[] ATTRS_0101013F = {
        16843071
    };
    /**
     * Six ids. Index 5, 2130903912, is the last entry here and index 28 in ATTRS_7F04003F_LEN29.
     */
    public static final int[] ATTRS_7F04003F_LEN6 = {
        2130903103, 
        2130903110, 
        2130903219, 
        2130903427, 
        2130903812, 
        2130903912
    };
    /**
     * Eight ids, each with its own index constant from 0 to 7. Its first id, 16842994, is index 1
     * of ATTRS_010100D0.
     */
    public static final int[] ATTRS_010100F2 = {
        16842994, 
        2130903157, 
        2130903158, 
        2130903574, 
        2130903575, 
        2130903646, 
        2130903769, 
        2130903771
    };
    public static final int[] ATTRS_01010119 = {
        16843033, 
        2130903788, 
        2130903900, 
        2130903901
    };
    public static final int[] ATTRS_01010142 = {
        16843074, 
        2130903896, 
        2130903897, 
        2130903898
    };
    public static final int[] ATTRS_01010034_LEN7 = {
        16842804, 
        16843117, 
        16843118, 
        16843119, 
        16843120, 
        16843666, 
        16843667
    };
    /**
     * Twenty-one ids. After the shared opening 16842804 it has none of LEN7's other six ids, so
     * the constants for the two arrays agree only at index 0.
     */
    public static final int[] ATTRS_01010034_LEN21 = {
        16842804, 
        2130903097, 
        2130903098, 
        2130903099, 
        2130903100, 
        2130903101, 
        2130903325, 
        2130903326, 
        2130903327, 
        2130903328, 
        2130903330, 
        2130903331, 
        2130903332, 
        2130903333, 
        2130903386, 
        2130903408, 
        2130903417, 
        2130903498, 
        2130903567, 
        2130903852, 
        2130903880
    };
    /**
     * The largest table, with 127 ids: two below 2130903040, then 125 at or above it. Index 126
     * (2130903963) is the highest any constant here may use.
     */
    public static final int[] ATTRS_01010057 = {
        16842839, 
        16842926, 
        2130903040, 
        2130903041, 
        2130903042, 
        2130903043, 
        2130903044, 
        2130903045, 
        2130903046, 
        2130903047, 
        2130903048, 
        2130903049, 
        2130903050, 
        2130903051, 
        2130903052, 
        2130903054, 
        2130903055, 
        2130903056, 
        2130903057, 
        2130903058, 
        2130903059, 
        2130903060, 
        2130903061, 
        2130903062, 
        2130903063, 
        2130903064, 
        2130903065, 
        2130903066, 
        2130903067, 
        2130903068, 
        2130903069, 
        2130903070, 
        2130903071, 
        2130903072, 
        2130903077, 
        2130903079, 
        2130903080, 
        2130903081, 
        2130903082, 
        2130903096, 
        2130903133, 
        2130903150, 
        2130903151, 
        2130903152, 
        2130903153, 
        2130903154, 
        2130903160, 
        2130903161, 
        2130903173, 
        2130903182, 
        2130903227, 
        2130903228, 
        2130903229, 
        2130903230, 
        2130903231, 
        2130903232, 
        2130903233, 
        2130903240, 
        2130903241, 
        2130903248, 
        2130903272, 
        2130903313, 
        2130903314, 
        2130903315, 
        2130903318, 
        2130903320, 
        2130903335, 
        2130903336, 
        2130903338, 
        2130903339, 
        2130903340, 
        2130903440, 
        2130903455, 
        2130903570, 
        2130903571, 
        2130903572, 
        2130903573, 
        2130903576, 
        2130903577, 
        2130903578, 
        2130903579, 
        2130903580, 
        2130903581, 
        2130903582, 
        2130903583, 
        2130903584, 
        2130903672, 
        2130903673, 
        2130903674, 
        2130903694, 
        2130903696, 
        2130903708, 
        2130903710, 
        2130903711, 
        2130903712, 
        2130903748, 
        2130903751, 
        2130903752, 
        2130903753, 
        2130903781, 
        2130903782, 
        2130903819, 
        2130903863, 
        2130903865, 
        2130903866, 
        2130903867, 
        2130903869, 
        2130903870, 
        2130903871, 
        2130903872, 
        2130903875, 
        2130903876, 
        2130903914, 
        2130903915, 
        2130903916, 
        2130903917, 
        2130903945, 
        2130903954, 
        2130903955, 
        2130903956, 
        2130903957, 
        2130903958, 
        2130903959, 
        2130903960, 
        2130903961, 
        2130903962, 
        2130903963
    };
    public static final int[] ATTRS_7F04002B = {
        2130903083
    };
    public static final int[] ATTRS_01010107 = {
        16843015, 
        2130903155, 
        2130903162, 
        2130903163
    };
    public static final int[] ATTRS_010100AF_LEN9 = {
        16842927, 
        16842948, 
        16843046, 
        16843047, 
        16843048, 
        2130903317, 
        2130903319, 
        2130903624, 
        2130903765
    };
    public static final int[] ATTRS_010102AC = {
        16843436, 
        16843437
    };
    public static final int[] ATTRS_0101000E = {
        16842766, 
        16842960, 
        16843156, 
        16843230, 
        16843231, 
        16843232
    };
    /**
     * Twenty-three ids. The ids at indexes 1, 2, 4, 5 and 6 (16842766, 16842960, 16843156,
     * 16843230, 16843231) are also in ATTRS_0101000E, at indexes 0 to 4.
     */
    public static final int[] ATTRS_01010002 = {
        16842754, 
        16842766, 
        16842960, 
        16843014, 
        16843156, 
        16843230, 
        16843231, 
        16843233, 
        16843234, 
        16843235, 
        16843236, 
        16843237, 
        16843375, 
        2130903053, 
        2130903073, 
        2130903075, 
        2130903085, 
        2130903256, 
        2130903450, 
        2130903451, 
        2130903656, 
        2130903763, 
        2130903919
    };
    public static final int[] ATTRS_010100AE = {
        16842926, 
        16843052, 
        16843053, 
        16843054, 
        16843055, 
        16843056, 
        16843057, 
        2130903700, 
        2130903807
    };
    public static final int[] ATTRS_01010176 = {
        16843126, 
        16843465, 
        2130903663
    };
    public static final int[] ATTRS_7F040271 = {
        2130903665, 
        2130903671
    };
    /**
     * Seventeen ids, with every slot from 0 to 16 named by a constant. Its first id, 16842970, is
     * index 1 of ATTRS_01010000, a slot that array gives no constant.
     */
    public static final int[] ATTRS_010100DA = {
        16842970, 
        16843039, 
        16843296, 
        16843364, 
        2130903212, 
        2130903249, 
        2130903308, 
        2130903423, 
        2130903452, 
        2130903499, 
        2130903705, 
        2130903706, 
        2130903746, 
        2130903747, 
        2130903808, 
        2130903816, 
        2130903947
    };
    public static final int[] ATTRS_010100B2 = {
        16842930, 
        16843126, 
        16843131, 
        16843362, 
        2130903695
    };
    public static final int[] ATTRS_01010095 = {
        16842901, 
        16842902, 
        16842903, 
        16842904, 
        16842906, 
        16842907, 
        16843105, 
        16843106, 
        16843107, 
        16843108, 
        16843692, 
        16844165, 
        2130903408, 
        2130903417, 
        2130903852, 
        2130903880
    };
    /**
     * Thirty ids. Constants cover every slot except 1 (16843072), and index 29, 2130903911, is the
     * last.
     */
    public static final int[] ATTRS_010100AF_LEN30 = {
        16842927, 
        16843072, 
        2130903156, 
        2130903220, 
        2130903221, 
        2130903257, 
        2130903258, 
        2130903259, 
        2130903260, 
        2130903261, 
        2130903262, 
        2130903585, 
        2130903586, 
        2130903617, 
        2130903625, 
        2130903647, 
        2130903648, 
        2130903695, 
        2130903809, 
        2130903810, 
        2130903811, 
        2130903902, 
        2130903904, 
        2130903905, 
        2130903906, 
        2130903907, 
        2130903908, 
        2130903909, 
        2130903910, 
        2130903911
    };
    public static final int[] ATTRS_01010000 = {
        16842752, 
        16842970, 
        2130903667, 
        2130903670, 
        2130903882
    };
    public static final int[] ATTRS_010100D4 = {
        16842964, 
        2130903112, 
        2130903113
    };
    /**
     * Three ids, all named. 16842994 is index 1 here but index 0 of ATTRS_010100F2, and 16842960,
     * at 0 here, is index 1 of ATTRS_0101000E.
     */
    public static final int[] ATTRS_010100D0 = {
        16842960, 
        16842994, 
        16842995
    };
}
