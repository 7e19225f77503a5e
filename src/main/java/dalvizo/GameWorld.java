/*
 * Holds the game's shared state and its fixed data tables as fields of a MoveCalculator subclass;
 * apart from an empty constructor, the class body is only field initializers. Static fields, such
 * as the pause and story flags, the player GameState, the sprite Animations, the key tables and
 * the Image arrays, belong to the class, so every instance sees the same values. Non-static
 * fields, such as the menu cursors, bags, shop, equipment, monster and text tables, are separate
 * for each object. Many tables hold values that fall inside another table's index range or share
 * another table's row count, so a change to one table's shape must be matched in the others.
 * Fields left null or zero-length must be filled elsewhere before any element is read.
 */
package dalvizo;

import game.Animation;
import game.GameState;
import game.MoveCalculator;
import game.Npc;
import game.Unit;
import game.Util;

import javax.microedition.lcdui.Image;

/**
 * The constructor does nothing, so each field's starting value comes from its initializer, after
 * MoveCalculator's no-argument constructor has run. Static arrays are built once when the class
 * loads, while each new instance gets fresh copies of the non-static arrays, so writing into one
 * object's bagItems or listCursors leaves other instances untouched.
 */
public class GameWorld extends MoveCalculator {
   /**
    * This is static and starts false when the class loads, so a pause set through any instance, or
    * from outside, is seen by every instance until someone clears it.
    */
   public static boolean isPaused = false;
   /**
    * Frame of the opening story (screen 31) that the canvas shows; it steps the index and clears
    * storyActive after the last frame, and refreshStory sets storyActive when the story starts.
    */
   public static int storyIndex = 0;
   public static boolean storyActive = false;
   /**
    * This holds no screen until code assigns one, so any read of its members before that throws a
    * NullPointerException.
    */
   public static Npc currentScreen = null;
   boolean hasChanged = false;
   /**
    * This single GameState is created when the class loads and is shared by every GameWorld
    * instance. Replacing the reference swaps the state for all of them at once, while changing its
    * contents in place is seen everywhere without any reassignment.
    */
   public static GameState player = new GameState();
   /**
    * This is null when the class loads and must be assigned before any element is read;
    * monsterTemplates and npcTemplates start empty until a map with scenery fills them.
    */
   public static Animation[] actors = null;
   /**
    * The value is zero for each new instance, and only subclasses and classes in the same package
    * can change it.
    */
   protected int stageIndex = 0;
   public static Animation playerSprite = new Animation();
   /**
    * The table holds eight MIDI file names, each starting with the digit of its own array index,
    * so musicTracks[4] is "4_inbattle_0.mid" and musicTracks[7] is "7_failed.mid". Adding a track
    * at the end keeps every existing index valid, but inserting one in the middle shifts all later
    * indices that areaMusicIndex refers to.
    */
   public static String[] musicTracks = new String[]{"0_village.mid", "1_lake_forest.mid", "2_valley.mid", "3_hell_cliff.mid", "4_inbattle_0.mid", "5_inbattle_1.mid", "6_accomplished.mid", "7_failed.mid"};
   /**
    * There are seventeen byte entries, each in the range 0 to 7, so every value is a valid index
    * into the eight-entry musicTracks. Tracing an example, areaMusicIndex[11] is 4, which picks
    * "4_inbattle_0.mid", and areaMusicIndex[15] is 0, which picks "0_village.mid". Because the
    * type is byte, a value read from here widens to int with no sign problem while it stays below
    * 128.
    */
   public static byte[] areaMusicIndex = new byte[]{0, 1, 1, 2, 2, 1, 1, 3, 3, 3, 3, 4, 5, 6, 7, 0, 6};
   /**
    * The array is two rows of three ints, all zero at construction, and its shape is fixed at 2 by
    * 3.
    */
   int[][] soundQueue = new int[2][3];
   public static Util itemDatabase = new Util();
   /**
    * The array has eight null slots, the same count as musicTracks. Because the element type is
    * Object, anything can be stored here, and a reader must cast an element back to the type it
    * expects.
    */
   public Object[] soundPlayers = new Object[8];
   /**
    * A zero-length array is not null, so a loop over it runs zero times instead of throwing.
    * Reading index 0 still throws an ArrayIndexOutOfBoundsException, and since Java arrays cannot
    * grow, filling it means assigning a new array.
    */
   public static Unit[] monsterTemplates = new Unit[0];
   public static Unit[] npcTemplates = new Unit[0];
   public static Animation cameraFocus = new Animation();
   /**
    * The array starts with length zero, so callers must check its length before reading, and
    * adding entries means replacing the whole array.
    */
   public static int[] spawnQueue = new int[0];
   /**
    * Each row is a run of value triples: rows 0 and 2 hold two triples with identical values, row
    * 1 holds six and row 3 holds eight. In every row the triples whose third value is 1 come first
    * and have a negative first value, and those whose third value is 0 follow with a positive
    * first value. For example, row 0 reads (-32, 34, 1), then (23, 34, 0).
    */
   int[][] jumpPatterns = new int[][]{{-32, 34, 1, 23, 34, 0}, {-57, 64, 1, -32, 34, 1, -32, 104, 1, 23, 34, 0, 13, 104, 0, 43, 64, 0},
           {-32, 34, 1, 23, 34, 0},
           {-32, 34, 1, -57, 64, 1, -57, 104, 1, -32, 134, 1, 23, 34, 0, 43, 64, 0, 43, 104, 0, 13, 134, 0}};
   public static Animation particleActor = new Animation();
   /**
    * This has no initializer, so it stays null until assigned, and reading any element before that
    * throws a NullPointerException.
    */
   public static int[][] particles;
   /**
    * The starting value is 2, and because the field is static, a change made through any instance
    * is seen by all of them.
    */
   public static int startingLives = 2;
   public static int score = 0;
   public Npc[] menuItems = null;
   public Npc activeMenu = null;
   /**
    * Of the four rows, only row 1 holds data (0, 1, 2, 3). Rows 0, 2 and 3 have length zero, so
    * any index read on them throws.
    */
   public short[][] unitFrames = new short[][]{new short[0], {0, 1, 2, 3}, new short[0], new short[0]};
   protected byte[] screenStack = new byte[2];
   /**
    * Like screenStack, this is two bytes long, but it starts at (0, 18) rather than all zeros.
    */
   protected byte[] subScreenStack = new byte[]{0, 18};
   /**
    * The first dimension is five, the same as tabDepths, skillParams and listViews, so a single
    * index from 0 to 4 can address a slot in each. Only the last dimension differs from listViews:
    * three here, four there.
    */
   protected int[][][] listCursors = new int[5][4][3];
   public int[] tabDepths = new int[5];
   public int menuTab = 0;
   /**
    * The table is five rows of four ints, all starting at zero.
    */
   public int[][] skillParams = new int[5][4];
   public int popupState = 0;
   public int infoMode = 0;
   protected byte[] loadProgress = new byte[4];
   /**
    * The table holds seven ids in a set order that is not sorted (0, 1, 35, 6, 2, 3, 7), so a
    * position in this array cannot be used as the id itself.
    */
   public short[] mainMenuEntries = new short[]{0, 1, 35, 6, 2, 3, 7};
   public short[] potionIds = new short[]{19, 5, 6, 2, 16};
   public short[] mapIds = new short[]{37, 36};
   /**
    * Each of the three rows starts with -1 at index 0, so real entries start at index 1. Row 0
    * runs 0 to 7, row 1 runs 4 to 7 and row 2 runs 8 to 11. Rows 0 and 1 overlap on 4 to 7, so a
    * value does not identify a single row. For example, boardStarLevels[1][2] is 5, and
    * boardStarLevels[0][6] is also 5.
    */
   public short[][] boardStarLevels = new short[][]{{-1, 0, 1, 2, 3, 4, 5, 6, 7}, {-1, 4, 5, 6, 7}, {-1, 8, 9, 10, 11}};
   /**
    * Both this table and charmIds end with the id 28, so that id appears in both lists.
    */
   public short[] chainIds = new short[]{25, 26, 27, 32, 28};
   public short[] charmIds = new short[]{29, 30, 31, 28};
   String[] questNames = null;
   String[] npcNames = null;
   /**
    * The forty rows are either empty or a pair. Apart from row 7, which is (7, 1), each pair
    * starts with 41, 42 or 43. Empty rows sit at indices 0 to 4, 9 to 12, 34, 38 and 39. Reading
    * [0] from an empty row throws, so its length must be checked first; for example,
    * questRequirements[5] is (42, 7), while questRequirements[9] has nothing to read.
    */
   public int[][] questRequirements = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], {42, 7}, {41, 17}, {7, 1},
           {43, 15}, new int[0], new int[0], new int[0], new int[0], {41, 21}, {41, 22}, {42, 11}, {42, 12}, {43, 21},
           {43, 22}, {42, 8}, {42, 9}, {42, 10}, {41, 18}, {41, 19}, {41, 20}, {43, 16}, {43, 19}, {43, 18}, {43, 17},
           {43, 20}, {42, 13}, {42, 14}, {42, 15}, {42, 16}, new int[0], {41, 23}, {41, 24}, {41, 25}, new int[0],
           new int[0]};
   /**
    * There are forty rows, the same count as questRequirements and monsterDropIds, so one index
    * from 0 to 39 fits all three. Rows hold zero to four positive values under 128. Rows 0 to 12,
    * 25 and 39 are empty. Rows 34 and 35 are equal, and so are rows 36 and 37.
    */
   public static byte[][] tileFlags = new byte[][]{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
           new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {22, 24},
           {23, 25, 26}, {27, 29, 31}, {27, 28, 30, 31}, {32, 34}, {33, 35}, {37, 29}, {38, 40, 30}, {39, 38, 41, 36},
           {43, 24}, {43, 46, 44, 25}, {45, 42, 46, 47}, new byte[0], {59, 60}, {59}, {33, 59}, {48, 59, 61, 62},
           {52, 40}, {53, 31}, {54, 50, 56}, {55, 51, 57}, {44}, {44}, {33, 63, 64}, {33, 63, 64}, {43}, new byte[0]};
   /**
    * There are ten rows, matching the row count of blackoutRooms, itemColumns and itemRecipes. Row
    * 0 is empty, and every other row is a pair whose first value is smaller than the second, with
    * all values between 5 and 9. For example, spawnWeights[3] is (5, 6) and spawnWeights[8] is (5,
    * 9).
    */
   public int[][] spawnWeights = new int[][]{new int[0], {7, 9}, {7, 8}, {5, 6}, {8, 9}, {6, 7}, {6, 8}, {5, 8}, {5, 9}, {7, 9}};
   /**
    * The outer table has eleven rows, and each row is a list of slots that are either empty or
    * hold exactly one int array. Every such array is a run of triples whose third value is 1 or 2;
    * for example, (11, 5, 2, 26, 6, 1, 33, 8, 1) is three triples. Rows have different lengths
    * (row 1 has nine slots, row 9 has seven), so each level must be bounds-checked on its own.
    */
   public int[][][][] dialogueScripts = new int[][][][]{{new int[0][]},
           {new int[0][], {{11, 5, 2, 26, 6, 1, 33, 8, 1}}, new int[0][], {{12, 9, 2, 19, 6, 2, 25, 8, 2, 31, 5, 1}},
           {{9, 8, 2, 20, 7, 2, 26, 8, 1, 33, 8, 1}}, {{8, 6, 2, 14, 7, 2, 22, 5, 1, 34, 8, 1}},
           {{7, 8, 2, 13, 8, 1, 20, 6, 1}}, new int[0][], {{8, 7, 1, 10, 8, 1, 14, 9, 1, 20, 7, 1}}},
           {new int[0][], {{7, 8, 2, 13, 9, 2, 24, 7, 1, 32, 8, 1}}, {{6, 14, 2, 7, 25, 2}},
           {{5, 6, 1, 13, 8, 1, 19, 8, 1}}, new int[0][], {{17, 14, 2, 9, 23, 1}}, {{10, 9, 2, 11, 7, 2, 18, 8, 1}},
           {{7, 7, 2, 12, 8, 2, 18, 6, 2}}},
           {new int[0][], {{8, 8, 2, 13, 9, 2, 22, 6, 1, 30, 9, 1}}, new int[0][], {{7, 8, 2, 12, 6, 2, 18, 8, 1}},
           new int[0][], {{8, 6, 2, 13, 9, 2, 18, 7, 1, 26, 9, 1, 33, 8, 1}},
           {{9, 9, 2, 15, 9, 2, 23, 5, 1, 31, 8, 1}}, {{10, 7, 2, 16, 8, 2, 24, 9, 1, 33, 6, 1}},
           {{8, 7, 2, 12, 9, 2, 20, 10, 1}}},
           {new int[0][], new int[0][], {{8, 6, 2, 13, 9, 2, 18, 7, 1, 26, 9, 1, 33, 8, 1}}, new int[0][],
           {{7, 7, 2, 14, 6, 2, 19, 9, 1, 27, 7, 1, 34, 9, 1}}, new int[0][], {{7, 9, 2, 14, 7, 2, 21, 10, 1}},
           {{8, 7, 2, 15, 6, 2, 24, 5, 1, 32, 9, 1}}, {{7, 8, 2, 10, 6, 2, 18, 7, 1, 21, 8, 1}}},
           {new int[0][], {{6, 8, 2, 7, 8, 2, 27, 6, 2, 28, 7, 1}}, new int[0][],
           {{7, 6, 2, 15, 9, 2, 20, 6, 2, 27, 7, 2, 29, 6, 1}}, new int[0][],
           {{7, 7, 2, 10, 9, 2, 19, 8, 2, 27, 7, 2, 29, 6, 1}}, {{8, 7, 2, 16, 8, 2, 18, 9, 2}},
           {{9, 10, 2, 17, 8, 2, 23, 7, 2, 30, 8, 1}}, {{10, 5, 2, 11, 8, 2, 16, 8, 2}}},
           {new int[0][], new int[0][], new int[0][], new int[0][], {{8, 11, 2, 18, 9, 2, 24, 8, 2, 29, 9, 1}},
           new int[0][], new int[0][], new int[0][], {{8, 8, 2, 13, 10, 2, 17, 7, 2, 21, 8, 2, 29, 6, 2}}},
           {new int[0][], {{9, 8, 2, 11, 8, 2, 19, 10, 1}}, new int[0][], {{6, 8, 2, 13, 11, 2, 20, 8, 1}},
           {{7, 6, 2, 11, 9, 2, 17, 8, 1}}, new int[0][], new int[0][], {{12, 8, 2, 21, 9, 2, 31, 11, 2}},
           {{8, 7, 2, 12, 7, 2, 16, 9, 2, 21, 10, 2, 33, 11, 2}}},
           {new int[0][], new int[0][], new int[0][], {{9, 8, 2, 11, 10, 2, 19, 8, 1}},
           {{9, 8, 2, 12, 10, 2, 16, 9, 1, 19, 8, 1}}, new int[0][], new int[0][], new int[0][]},
           {new int[0][], {{7, 9, 2, 14, 7, 2, 17, 8, 1, 21, 9, 1}}, {{3, 35, 2, 6, 22, 2, 5, 10, 1}}, new int[0][],
           {{6, 8, 2, 10, 10, 2, 14, 7, 1}}, {{11, 37, 2, 11, 26, 2, 2, 23, 1, 4, 9, 1}}, new int[0][]},
           {new int[0][], new int[0][], new int[0][]}};
   /**
    * This is a flat array of 810 shorts, all zero at construction, and its length is fixed for the
    * life of the instance.
    */
   public short[] bagItems = new short[810];
   /**
    * At 126 shorts, this is exactly twice the length of gearChoices, and both start filled with
    * zeros.
    */
   public short[] gearBag = new short[126];
   public short[] gearChoices = new short[63];
   public short[] itemIcons = null;
   public int[] shopGoods = null;
   /**
    * The five thresholds rise in steps of 10, 20 and 30, from 0 up to 60. As bytes they cannot
    * exceed 127, so any larger threshold would need a wider type. Indices 0 and 1 both hold 0.
    */
   public byte[] experienceThresholds = new byte[]{0, 0, 10, 30, 60};
   /**
    * There are forty rows, as in questRequirements. Rows 0 to 4 and 10 to 12 are empty, rows 5 to
    * 9 hold (4, 5), and rows 13 to 39 hold (7, 8). Each row is its own array, so changing
    * monsterDropIds[13][0] leaves row 14 unchanged.
    */
   public short[][] monsterDropIds = new short[][]{new short[0], new short[0], new short[0], new short[0], new short[0], {4, 5}, {4, 5}, {4, 5},
           {4, 5}, {4, 5}, new short[0], new short[0], new short[0], {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8},
           {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8},
           {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}};
   public short[] shopItems = null;
   public short[] subListEntries = null;
   public short[] enchantOffers = new short[35];
   public short[][] levelLayouts = new short[5][];
   public short[] socketEntries = null;
   public short[] trapTiles = null;
   public short[] ownedCards = null;
   public int[][] enchantColors = null;
   int[][][] enchantCosts = null;
   public String[][] enchantEffects = null;
   public int[] playerPosition = new int[2];
   public int[] statValues = new int[20];
   int[][][] weaponUpgrades = null;
   int[][] rowOffsets = null;
   byte[][][] mapData = null;
   String[][] helpText = null;
   public int[][] npcPositions = null;
   int[] itemInfo = null;
   int[][] itemDisplay;
   /**
    * The five byte buffers are 22, 12, 14, 16 and 18 bytes long: row 0 is the longest, and rows 1
    * to 4 grow by two bytes each.
    */
   byte[][] keyBuffers = new byte[][]{new byte[22], new byte[12], new byte[14], new byte[16], new byte[18]};
   int[][][] equipmentStats = null;
   int[][][] equipmentUpgrades = null;
   public String[][] setBonusTexts;
   /**
    * A one-element array is used as a mutable cell, so any holder of the array reference sees
    * updates to index 0. The starting value of -1 is below every valid array index.
    */
   public int[] pendingAction = new int[]{-1};
   public String[] setNames;
   /**
    * There are thirty-six rows, matching itemEffectTable. The only non-empty rows are the even
    * indices 2 to 14, and each holds a pair whose second value is 100. For example,
    * shopStockLevels[12] is (7, 100), while shopStockLevels[13] is empty.
    */
   short[][] shopStockLevels = new short[][]{new short[0], new short[0], {5, 100}, new short[0], {4, 100}, new short[0], {4, 100}, new short[0],
           {3, 100}, new short[0], {3, 100}, new short[0], {7, 100}, new short[0], {7, 100}, new short[0],
           new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
           new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
           new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]};
   /**
    * Each row is empty or holds pairs read two values at a time. For each odd row from 3 to 19,
    * the first value repeats the first value of the row before it, the second value is larger, and
    * a second pair is added. For example, row 12 is (10, 10) and row 13 is (10, 20, 5, 100);
    * likewise row 18 is (2, 20) and row 19 is (2, 30, 9, 50). Rows 21 and 23 onward are empty,
    * except row 22, which is (4, 100).
    */
   short[][] itemEffectTable = new short[][]{new short[0], {8, 50}, {1, 5}, {1, 10, 3, 100}, {2, 5}, {2, 10, 4, 100}, {6, 50}, {6, 100, 9, 10},
           {1, 10}, {1, 20, 3, 100}, {2, 10}, {2, 20, 0, 100}, {10, 10}, {10, 20, 5, 100}, {7, 50}, {7, 100, 5, 100},
           {8, 50}, {8, 100, 1, 10}, {2, 20}, {2, 30, 9, 50}, {5, 100}, new short[0], {4, 100}, new short[0],
           new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
           new short[0], new short[0], new short[0], new short[0], new short[0]};
   String[][] equipmentNames = null;
   /**
    * Together with lastMapId, this starts at -1, below every valid array index. It is the task
    * list (star level) chosen on the task board, which finishRound reads after the task's rooms
    * loaded: the map of the room shown is roomMapId.
    */
   public int currentMapId = -1;
   /**
    * Unlike currentMapId and lastMapId, this starts at 0, which is already a valid index, so a
    * zero value cannot be told apart from "not yet set".
    */
   public int roomMapId = 0;
   public int lastMapId = -1;
   public int taskLocation = 0;
   /**
    * These five counters all start at zero for each new instance and are reset only by
    * reassignment; no code here bounds their range.
    */
   public int hitCounter = 0;
   public int comboCount = 0;
   public int rewardMoney = 0;
   public int stageTimer = 0;
   public int deathCount = 0;
   /**
    * The starting value of -1 is below every valid array index, so code must test for it before
    * using the value as an index.
    */
   public int activeNpcIndex = -1;
   public int[] roomKillCounts;
   public int[] rewardItems;
   /**
    * This holds eight zeroed ints, and its length is fixed at eight.
    */
   public int[] taskTargets = new int[8];
   public int maxWeaponLevel = 4;
   boolean isShopOpen = false;
   boolean isPlayerDead = false;
   /**
    * There are fourteen entries, the same length as openStarLevels. Values run from 1 to 8 and are
    * grouped in fours that each rise by one step at a time, with the last block flat at 8: (1, 2,
    * 3, 4), (3, 4, 5, 6), (5, 6, 7, 8), then (8, 8).
    */
   public short[] expGainTable = new short[]{1, 2, 3, 4, 3, 4, 5, 6, 5, 6, 7, 8, 8, 8};
   public byte[] openStarLevels = new byte[14];
   /**
    * A one-element array holding 14 lets any holder of the reference change the limit in place and
    * have the change seen by all of them.
    */
   public int[] maxStatPoints = new int[]{14};
   public int[][] weaponStats = null;
   public String[][] taskNames = null;
   /**
    * This uses the same layout as boardStarLevels, with -1 at index 0. Row 0 holds the same
    * values as boardStarLevels[0], while rows 1 and 2 cover 3 to 6 and 6 to 9.
    */
   public short[][] comboTimings = new short[][]{{-1, 0, 1, 2, 3, 4, 5, 6, 7}, {-1, 3, 4, 5, 6}, {-1, 6, 7, 8, 9}};
   public String[][] npcDialogLines = null;
   public String[] taskLines = null;
   public String[][] questTitles = null;
   public String[][] emergencyTaskNames = null;
   String[][][][] storyText = new String[][][][]{{{{"\u6b22\u8fce\u6765\u5230\u730e\u4eba\u4e4b\u6751\uff01",
           "\u8fd9\u4e2a\u6751\u843d\u88ab\u602a\u7269\u88ad\u51fb\u540e",
           "\u6d3b\u7740\u7684\u4eba\u5df2\u7ecf\u6240\u5269\u65e0\u51e0",
           "\u4e86\u3002\u8bf7\u6551\u6551\u6211\u4eec\u5427\uff01", "",
           "\u8fd9\u91cc\u6709\u4e00\u628a\u5148\u4eba\u7559\u4e0b\u7684",
           "\u5bd2\u51b0\u4e4b\u5f13\uff0c\u51b0\u51bb\u7cfb\u7684\u653b",
           "\u51fb\u5bf9\u706b\u708e\u7cfb\u7684\u602a\u7269\u6709\u7279",
           "\u6548\uff0c\u8bf7\u62ff\u8d77\u5b83\u5427\u3002", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u971c\u51bb\u4e4b\u5f131",
           "\u83b7\u5f97\u9879\u94fe\uff1a\u730e\u4eba\u9879\u94fe1", "", "", "",
           "\u770b\u6765\u4f60\u5df2\u7ecf\u51c6\u5907\u597d\u4e86\uff01",
           "\u63a5\u53d7\u8bad\u7ec3\u4efb\u52a1\u5427\uff01"},
           {"\u63a5\u53d7\u4e86\u4efb\u52a1\u5c31\u4f1a\u81ea\u52a8\u51fa",
           "\u53d1\u5e76\u5230\u8fbe\u76ee\u6807\u5730\u70b9\u3002",
           "\u6bcf\u4e2a\u4efb\u52a1\u533a\u57df\u90fd\u4f1a\u6709\u4e13",
           "\u4e3a\u730e\u4eba\u4eec\u51c6\u5907\u7684\u8425\u5730\u3002", "",
           "\u73b0\u5728\u7ec3\u4e60\u4e00\u4e0b\u64cd\u4f5c\u5427\u3002", "", "", "", "",
           "\u6211\u5e2e\u4f60\u51c6\u5907\u4e86\u4e00\u4e9b\u56de\u590d",
           "\u836f\u548c\u4efb\u52a1\u5730\u56fe\uff0c\u5df2\u7ecf\u653e",
           "\u5728\u4f60\u7684\u968f\u8eab\u7269\u54c1\u91cc\u4e86\u3002", "", "",
           "\u83b7\u5f97\uff1a\u56de\u590d\u836fx10", "\u83b7\u5f97\uff1a\u89e3\u6bd2\u836fx10",
           "\u83b7\u5f97\uff1a\u5730\u56fe", "", "", "\u63097\u952e\u4f7f\u7528\u56de\u590d\u836f\uff0c",
           "\u63099\u952e\u4f7f\u7528\u89e3\u6bd2\u836f\uff0c", "\u63090\u952e\u67e5\u770b\u5730\u56fe\u3002"},
           {"\u53d1\u73b0\u4efb\u52a1\u76ee\u6807\uff01",
           "\u5c04\u51fb\u51c6\u661f\u4f1a\u81ea\u52a8\u5e2e\u4f60\u5b8c",
           "\u6210\u7784\u51c6\u5de5\u4f5c\uff0c\u4f60\u9700\u8981\u505a",
           "\u7684\u662f\u5728\u6700\u51c6\u786e\u7684\u65f6\u673a\u5c04", "\u51fa\u7bad\u77e2\uff01"},
           {"\u5f13\u7bad\u5728\u8fd1\u8ddd\u79bb\u65f6\u65e0\u6cd5\u5c04",
           "\u51fb\uff0c\u6240\u4ee5\u4e00\u5b9a\u8981\u968f\u65f6\u548c",
           "\u76ee\u6807\u4fdd\u6301\u5c04\u51fb\u8ddd\u79bb\u3002", "", ""},
           {"\u6ce8\u610f\u4f60\u7684\u84c4\u529b\u6761\uff0c\u84c4\u529b",
           "\u6761\u8d8a\u957f\uff0c\u7bad\u7684\u5a01\u529b\u5c31\u4f1a", "\u8d8a\u5927\uff01", "", ""},
           {"\u6ce8\u610f\u4f60\u7684\u751f\u547d\u503c\uff01",
           "\u751f\u547d\u503c\u8fc7\u4f4e\u4f1a\u9020\u6210\u4efb\u52a1",
           "\u5931\u8d25\uff01\u63097\u952e\u4f7f\u7528\u56de\u590d",
           "\u836f\u56de\u590d\u4e00\u4e9b\u751f\u547d\u5427\u3002"}, {"\u63090\u952e\u67e5\u770b\u5730\u56fe"},
           {"\u63095\u952e\u5c04\u51fb\u654c\u4eba"},
           {"\u5f13\u7bad\u65e0\u6cd5\u8fd1\u8ddd\u79bb\u653b\u51fb",
           "\u6ce8\u610f\u548c\u76ee\u6807\u4fdd\u6301\u8ddd\u79bb"},
           {"\u84c4\u529b\u6761\u8d8a\u957f\u4f24\u5bb3\u8d8a\u5927\uff01"},
           {"\u63097\u952e\u4f7f\u7528\u56de\u590d\u836f\uff01", ""},
           {"\u542c\u8bf4\u6751\u957f\u6b63\u5728\u627e\u4f60\u54e6\uff01",
           "\u5feb\u53bb\u770b\u770b\u5427\u2026\u2026"},
           {"\u8fde\u7eed\u6309\u4e24\u4e0b4\u952e\u62166\u952e\uff0c", "\u53ef\u4ee5\u5feb\u901f\u51b2\u523a\uff01"},
           {"\u8fde\u7eed\u6309\u4e24\u4e0b2\u952e\uff0c", "\u80fd\u8fde\u8df3\u4e24\u6b21\u54e6\uff01"},
           {"\u63091\u952e\u62163\u952e\uff0c", "\u53ef\u4ee5\u5411\u5de6\u53f3\u8df3\u8dc3\uff01"}},
           {{"\u4f60\u5c45\u7136\u6d88\u51fb\u9000\u4e86\u602a\u7269\uff01",
           "\u5b9e\u5728\u592a\u5389\u5bb3\u4e86\uff01", "\u4f60\u771f\u662f\u6211\u4eec\u7684\u82f1\u96c4\uff01", "",
           "", "\u672c\u6b21\u76ee\u6807\u662f\u6df1\u6e0a\u86c7\u738b\u3002",
           "\u4f60\u624b\u4e0a\u7684\u5f13\u7bad\u9700\u8981\u4fee",
           "\u7406\uff0c\u8bf7\u6362\u4e0a\u5bf9\u51b0\u51bb\u7cfb",
           "\u602a\u7269\u6709\u7279\u6548\u7684\u706b\u5f13\u5427\u3002", "",
           "\u5931\u53bb\u6b66\u5668\uff1a\u971c\u51bb\u4e4b\u5f131",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u707c\u70ed\u4e4b\u5f131",
           "\u8bf7\u51fb\u8d25\u602a\u7269\uff0c\u62ef\u6551\u6211\u4eec", "\u7684\u6751\u5b50\u5427\u3002"},
           {"\u6211\u63d0\u524d\u5e2e\u4f60\u51c6\u5907\u4e86\u4e00\u4e9b", "\u56de\u590d\u836f\u3002",
           "\u83b7\u5f97\uff1a\u56de\u590d\u836fx10"},
           {"\u5fd8\u8bb0\u544a\u8bc9\u4f60\u4e86\uff0c\u67e5\u770b\u5730",
           "\u56fe\u7684\u8bdd\uff0c\u53ef\u4ee5\u77e5\u9053\u5927\u578b",
           "\u76ee\u6807\u7684\u6240\u5728\u533a\u57df\u3002", "", ""},
           {"\u6ce8\u610f\u4e86\uff01\u76ee\u6807\u6df1\u6e0a\u86c7\u738b",
           "\u5c31\u5728\u4f60\u9762\u524d\uff0c\u5b83\u53ef\u4e0d\u662f",
           "\u5403\u7d20\u7684\uff0c\u7528\u4f60\u7684\u667a\u6167\u548c",
           "\u52c7\u6c14\u6253\u8d25\u5b83\u5427\uff01"},
           {"\u771f\u8ba9\u4eba\u96be\u4ee5\u7f6e\u4fe1\uff0c\u8fde\u5f88",
           "\u591a\u9ad8\u7ea7\u730e\u624b\u90fd\u4e0d\u6562\u5bf9\u4e4b",
           "\u8f7b\u4e3e\u5984\u52a8\u7684\u6df1\u6e0a\u86c7\u738b\u7adf",
           "\u88ab\u4f60\u6210\u529f\u6740\u6b7b\u4e86\uff01", "",
           "\u53bb\u548c\u6751\u91cc\u7684\u4eba\u4eec\u6253\u4e2a\u62db",
           "\u547c\u5427\uff0c\u5927\u5bb6\u90fd\u5f97\u5230\u4f60\u51ef",
           "\u65cb\u800c\u5f52\u7684\u6d88\u606f\uff0c\u8feb\u4e0d\u53ca",
           "\u5f85\u7684\u60f3\u8ba4\u8bc6\u4f60\u5462\uff01", "",
           "\u5bf9\u4e86\uff0c\u4f60\u7684\u5f13\u7bad\u9700\u8981\u4fee",
           "\u7406\u3002\u4f60\u4e5f\u522b\u62c5\u5fc3\uff0c\u6211\u4f1a",
           "\u7ed9\u4f60\u51c6\u5907\u4e00\u628a\u6751\u91cc\u730e\u4eba",
           "\u7684\u6807\u51c6\u5f13\u7bad\uff0c\u4e00\u4f1a\u5c31\u53ef", "\u4ee5\u7ed9\u4f60\u3002",
           "\u5931\u53bb\u6b66\u5668\uff1a\u707c\u70ed\u4e4b\u5f131", "", "", "", "",
           "\u6211\u53bb\u7ed9\u4f60\u51c6\u5907\u6b66\u5668\uff0c\u4f60",
           "\u5148\u53bb\u52a0\u5de5\u4e00\u4e0b\u9879\u94fe\u5427\uff0c",
           "\u9001\u7ed9\u4f60\u4e00\u4e9b\u6750\u6599\uff0c\u53ef\u4ee5",
           "\u53bb\u627e\u6280\u5e08\u5e2e\u4f60\u3002", "", "\u83b7\u5f97\uff1a\u5e7b\u517d\u4e4b\u76aex5",
           "\u83b7\u5f97\uff1a\u4ea1\u7075\u9aa8\u788e\u7247x5", "\u83b7\u5f97\uff1a\u91d1\u94b11000", "", "",
           "\u6280\u5e08\u5728\u6751\u5b50\u7684\u6700\u5de6\u4fa7\uff0c",
           "\u770b\u5230\u5934\u4e0a\u9876\u7740\u201c\u88c5\u5907\u52a0",
           "\u5de5\u201d\u7684\u4eba\uff0c\u5c31\u662f\u4ed6\u4e86\u3002", "", ""},
           {"\u6280\u5e08\u5728\u6751\u5b50\u7684\u6700\u5de6\u4fa7\uff0c",
           "\u770b\u5230\u5934\u4e0a\u9876\u7740\u201c\u88c5\u5907\u52a0",
           "\u5de5\u201d\u7684\u4eba\uff0c\u5c31\u662f\u4ed6\u4e86\u3002",
           "\u53bb\u8ba9\u4ed6\u5e2e\u4f60\u52a0\u5de5\u4e00\u4e0b\u88c5", "\u5907\u5427\uff01"},
           {"\u4ece\u73b0\u5728\u8d77\uff0c\u4f60\u5df2\u7ecf\u662f\u4e00",
           "\u540d\u72ec\u5f53\u4e00\u9762\u7684\u730e\u4eba\u4e86\uff01",
           "\u4ece\u6211\u8fd9\u91cc\u63a5\u53d7\u4efb\u52a1\uff0c\u7528",
           "\u4f60\u7684\u667a\u6167\u4e0e\u52c7\u6c14\uff0c\u53bb\u4fdd",
           "\u536b\u6211\u4eec\u7f8e\u4e3d\u7684\u5bb6\u56ed\u5427\uff01"},
           {"\u6280\u5e08\u5728\u6751\u5b50\u7684\u6700\u5de6\u4fa7\u3002",
           "\u627e\u4ed6\u52a0\u5de5\u88c5\u5907\u5427\u3002"},
           {"\u770b\u6765\u4f60\u5df2\u7ecf\u77e5\u9053\u5982\u4f55\u52a0",
           "\u5de5\u9879\u94fe\u4e86\uff0c\u6b66\u5668\u4e5f\u7ed9\u4f60",
           "\u51c6\u5907\u597d\u4e86\uff0c\u53e6\u5916\u8fd8\u6709\u4e00",
           "\u4e9b\u6750\u6599\uff0c\u518d\u53bb\u52a0\u5de5\u4e00\u4e0b", "\u6b66\u5668\u5427\u3002",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u72e9\u730e\u4e4b\u5f131", "\u83b7\u5f97\uff1a\u9ebb\u75f9\u8702\u523ax3",
           "\u83b7\u5f97\uff1a\u91d1\u94b1500"},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u707c\u70ed\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u706b\u7075\u9879\u94fe1", "", "", ""},
           {"\u770b\u6765\u4f60\u7684\u6218\u6597\u6280\u5de7\u8d8a\u6765",
           "\u8d8a\u9ad8\u4e86\uff0c\u4e0a\u53e4\u4f20\u627f\u7684\u9644",
           "\u9b54\u6280\u672f\u8bf4\u4e0d\u5b9a\u80fd\u5e2e\u4f60\u66f4",
           "\u591a\u7684\u5fd9\uff0c\u53ea\u6709\u5e26\u6709\u9644\u9b54",
           "\u5b54\u7684\u6b66\u5668\u624d\u80fd\u5728\u6280\u5e08\u5904",
           "\u8fdb\u884c\u9644\u9b54\u52a0\u5de5\uff0c\u53e6\u5916\u4e0d",
           "\u540c\u7684\u6b66\u5668\u4f1a\u5bf9\u4e0d\u540c\u7684\u9644",
           "\u9b54\u4f1a\u6709\u589e\u5f3a\u7684\u6548\u679c\uff0c\u8fd9",
           "\u91cc\u6709\u4e00\u4e9b\u6750\u6599\uff0c\u4f60\u62ff\u53bb",
           "\u505a\u4e00\u6b21\u9644\u9b54\u5427\u3002", "\u83b7\u5f97\uff1a\u706b\u72d0\u4e4b\u722ax2",
           "\u83b7\u5f97\uff1a\u5de8\u86c7\u4e4b\u773cx2", "\u83b7\u5f97\uff1a\u4ea1\u7075\u9aa8\u788e\u7247x2",
           "\u83b7\u5f97\uff1a\u7cbe\u7075\u4e4b\u4e1dx5", "\u83b7\u5f97\uff1a\u91d1\u94b11000"},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u971c\u51bb\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u51b0\u7075\u9879\u94fe1", "", "", ""},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u5438\u8840\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u9b54\u6cd5\u9879\u94fe1", "", "", ""},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u9b54\u6cd5\u4e4b\u5f131", "", "", "", ""}},
           {{"\u602a\u7269\u9003\u8dd1\uff01\u8d76\u5feb\u8ffd\u51fb\uff01",
           "\u8bf7\u63090\u952e\u67e5\u770b\u5730\u56fe\uff01"}}},
           {{{"\u8981\u5347\u7ea7\u54ea\u628a\u6b66\u5668\uff1f",
           "\u8981\u5347\u7ea7\u6210\u600e\u6837\u7684\u6b66\u5668\uff1f"},
           {"\u8bf7\u9009\u62e9\u8981\u9644\u9b54\u7684\u6b66\u5668\u3002",
           "\u8bf7\u9009\u62e9\u4e00\u4e2a\u9644\u9b54\u4f4d\u7f6e\u3002",
           "\u8981\u9644\u52a0\u4ec0\u4e48\u6837\u7684\u9b54\u6cd5\uff1f"}},
           {{"\u8981\u5f3a\u5316\u54ea\u4e2a\u9879\u94fe\uff1f"}},
           {{"\u9009\u62e9\u4e00\u4e2a\u5c5e\u6027\u6765\u589e\u5f3a\u3002"}}, {{"\u4e70\u5165\u9053\u5177"}},
           {{"\u8bf7\u9009\u62e9\u4efb\u52a1\u7684\u7ea7\u522b\u3002"}},
           {{"\u8981\u6267\u884c\u54ea\u4e2a\u4efb\u52a1?"}},
           {{"\u8fd9\u4e2a\u7ea7\u522b\u6709\u8fd9\u4e9b\u4efb\u52a1\u3002"}},
           {{"\u505a\u4efb\u52a1\u8981\u5c0f\u5fc3\uff0c\u54b3\u2026\u2026"}}},
           {{{"\u643a\u5e26\u9ad8\u7b49\u7ea7\u706b\u7130\u62a4\u7b26\u3002",
           "\u643a\u5e26\u9ad8\u7b49\u7ea7\u51b0\u51b7\u62a4\u7b26\u3002",
           "\u643a\u5e26\u4e00\u4e9b\u89e3\u6bd2\u836f\u3002"}},
           {{"\u795e\u6728\u4e4b\u9876\u7684\u5927\u98ce\u80fd\u591f\u628a",
           "\u4f60\u5439\u8d70\u3002\u4f46\u82e5\u628a\u730e\u4eba\u9879",
           "\u94fe\u52a0\u5de5\u6210\u9632\u98ce\u9879\u94fe\u5c31\u53ef",
           "\u4ee5\u6d88\u9664\u98ce\u7684\u5f71\u54cd\u4e86\u3002"},
           {"\u94c3\u5170\u8c37\u4e2d\u98d8\u6ee1\u4e86\u4f1a\u8ba9\u4eba",
           "\u4e2d\u6bd2\u7684\u82b1\u7c89\uff0c\u5efa\u8bae\u591a\u5e26",
           "\u4e00\u4e9b\u89e3\u6bd2\u836f\u3002\u82e5\u5e26\u4e86\u9b54",
           "\u6cd5\u9879\u94fe\u6216\u7075\u9b42\u9879\u94fe\u5c31\u53ef",
           "\u4ee5\u5b8c\u5168\u4e0d\u4e2d\u6bd2\u4e86\u3002"},
           {"\u51b0\u5c01\u5730\u533a\u7684\u5730\u9762\u5168\u90e8\u88ab",
           "\u51b0\u96ea\u8986\u76d6\uff0c\u4eba\u7269\u79fb\u52a8\u8fc7",
           "\u7a0b\u4e2d\u4f1a\u6253\u6ed1\u3002\u82e5\u5e26\u4e86\u51b0",
           "\u7075\u9879\u94fe\u6216\u86c7\u5996\u9879\u94fe\u5c31\u53ef", "\u4ee5\u4e0d\u6253\u6ed1\u4e86\u3002"},
           {"\u5730\u72f1\u5c71\u5730\u533a\u5730\u8868\u6e29\u5ea6\u5f88",
           "\u9ad8\uff0c\u53ea\u6709\u4e0d\u505c\u8dd1\u52a8\u624d\u80fd",
           "\u907f\u514d\u88ab\u707c\u4f24\u3002\u706b\u7075\u9879\u94fe",
           "\u6216\u706b\u72d0\u9879\u94fe\u80fd\u8ba9\u4f60\u4e0d\u6015", "\u707c\u70ed\u7684\u5730\u9762\u3002"}}}};
   /**
    * This is a flat array of Strings that includes empty "" entries. Those entries still take up
    * indices, so removing one shifts the position of every later string.
    */
   public String[] introText = new String[]{"\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\uff0c\u90aa\u7269\u51b2",
           "\u7834\u53e4\u8001\u7684\u5c01\u5370\u91cd\u65b0\u51fa\u73b0",
           "\u5728\u4e16\u754c\u4e0a\u3002\u968f\u4e4b\u800c\u6765\u7684",
           "\uff0c\u662f\u65e0\u8fb9\u7684\u9ed1\u6697\u4e0e\u6050\u60e7",
           "\uff0c\u4e16\u754c\u88ab\u8d2a\u5a6a\u7684\u541e\u566c\u7740",
           "\u3002\u52c7\u6562\u7684\u5c11\u5e74\uff0c\u63e1\u7d27\u624b",
           "\u4e2d\u5fc3\u7231\u7684\u5f13\u7bad\uff0c\u4e3a\u4e86\u4fdd", "\u536b\u5bb6\u56ed\u3002", "", "",
           "4\u30016\u952e\uff1a\u5de6\u53f3\u884c\u8d70", "5\u952e\uff1a\u653b\u51fb", "2\u952e\uff1a\u4e0a\u8df3",
           "1\u30013\u952e\uff1a\u659c\u8df3", "8\u952e\uff1a\u53d8\u4e3a\u6216\u8131\u79bb\u60ac\u6302",
           "7\u952e\uff1a\u4f7f\u7528\u56de\u590d\u836f", "9\u952e\uff1a\u4f7f\u7528\u89e3\u6bd2\u836f",
           "0\u952e\uff1a\u4f7f\u7528\u5730\u56fe", "\u751f\u547d:", "\u89d2\u8272\u751f\u547d\u503c\u3002",
           "\u84c4\u529b\u69fd:", "\u84c4\u529b\u69fd\u8d8a\u957f,\u4f24\u5bb3\u8d8a\u5927",
           "\u6b66\u5668\u9644\u9b54:", "\u53ef\u4ee5\u8ba9\u6b66\u5668\u83b7\u5f97\u989d\u5916\u80fd",
           "\u529b\u653b\u51fb\u5c5e\u6027\u4f24\u5bb3\u52a0\u6210:",
           "\u51b0\u5c5e\u6027\u4e0e\u706b\u5c5e\u6027\u76f8\u514b\u5236", "\u4efb\u52a1:",
           "\u5b8c\u6210\u57ce\u9547\u91cc\u4eba\u7269\u7684\u4efb\u52a1",
           "\u624d\u80fd\u63a8\u8fdb\u6e38\u620f\u7684\u53d1\u5c55", "\u9ec4\u8272\u53f9\u53f7:",
           "\u8be5\u4eba\u7269\u6709\u91cd\u8981\u7684\u8bdd\u8981\u8bf4"};
   public int[][][] frameTables;
   static int[][][] enemyBehaviors = null;
   /**
    * This holds ten zeroed ints, and bulletTimersUnused holds twice as many, at twenty.
    */
   protected int[] bulletTimers = new int[10];
   /**
    * The ninety-one ints all start at zero, and the index of each slot is the only thing that
    * tells the slots apart.
    */
   protected int[] gameVars = new int[91];
   /**
    * Both rows count up from 0, to 3 in row 0 and to 6 in row 1, so each value equals its own
    * index.
    */
   public byte[][] playerAnimFrames = new byte[][]{{0, 1, 2, 3}, {0, 1, 2, 3, 4, 5, 6}};
   public int screenShake = 0;
   protected int[] menuCursors = new int[6];
   protected int[] chargeLevels = new int[3];
   /**
    * The eight codes rise in order from 41 to 62, with gaps between 45 and 57 and between 58 and
    * 62.
    */
   public int[] keyCodes = new int[]{41, 42, 43, 44, 45, 57, 58, 62};
   public String[][] objectiveText = null;
   public String[] optionLabels = null;
   public String currentMessage = null;
   protected int[] bulletTimersUnused = new int[20];
   protected int[][][] listViews = new int[5][4][4];
   /**
    * This holds twenty-three zeroed ints, two more than the twenty-one entries in keyMap.
    */
   public int[] keyPressStates = new int[23];
   /**
    * Indices 1 to 10 hold 48 to 57, the MIDP Canvas codes for the number keys 0 to 9, so keyMap[d
    * + 1] is the code for digit d; for example, keyMap[6] is 53, the code for key 5. Values 35 and
    * 42 are the Canvas codes for the pound and star keys. The negative values and -1982 are used
    * here as given.
    */
   int[] keyMap = new int[]{-1982, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, -5, 35, 42, -11};
   /**
    * There are three rows of key-code lists: row 0 has twelve lists, row 1 has eleven and row 2
    * has twelve. Each code here also appears in keyMap. Digit codes are paired with negative
    * codes: 50 with -1, 56 with -2, 52 with -3, 54 with -4 and 53 with -5. Because row 1 is
    * shorter, actionKeys[1][11] throws, while the empty lists in rows 1 and 2 just contain no
    * codes.
    */
   public static int[][][] actionKeys = new int[][][]{{{-6, -5, 53}, {-7, -11}, {53, -5}, {50, -1}, {56, -2}, {52, -3}, {54, -4}, {48},
           {42}, {35}, {-6}, {-7}},
           {{-6}, {-7}, {-5, 53}, {50, -1}, {56, -2}, {52, -3}, {54, -4}, {42}, {35}, new int[0], new int[0]},
           {{48}, new int[0], new int[0], new int[0], new int[0], {55}, {57}, new int[0], new int[0], new int[0],
           new int[0], new int[0]}};
   /**
    * Every entry is plus or minus 65535, which is 2 to the 16th power minus 1, in the sign pattern
    * +, -, -, + repeated twice, so entry i matches entry i + 4.
    */
   public static int[] slopeThresholds = new int[]{65535, -65535, -65535, 65535, 65535, -65535, -65535, 65535};
   public int maxCameraX = 1600;
   public Animation currentTarget = null;
   public Animation previousTarget = null;
   /**
    * The array holds two ints, both starting at zero, and its length is fixed at two.
    */
   public int[] velocity = new int[]{0, 0};
   /**
    * Each row is an even-length list read as (x, y) pairs. Rows 6 and 7 repeat rows 0 and 1 value
    * for value, and row 5 holds the same sixteen points as row 2 in a different order. In rows 2,
    * 8 and 9, every point sits close to one distance from the origin, and each point is followed
    * by its opposite. For example, in row 8, (36, 36) gives 36² + 36² = 2592, which is about
    * 50.9², next to (0, 50); in row 9, (30, 52) gives 900 + 2704 = 3604, about 60².
    */
   public static int[][] bulletPaths = new int[][]{{5, -20, 5, 80, 41, -6, -31, 66, 55, 30, -55, 30, 41, 66, -31, -6},
           {5, -30, 5, 90, 35, -22, -25, 82, 57, 0, -47, 60, 65, 30, -55, 30, 57, 60, -47, 0, -25, -22, 35, 82},
           {0, -70, 0, 70, 28, -64, -28, 64, 50, -50, -50, 50, 64, -28, -64, 28, 70, 0, -70, 0, 64, 28, -64, -28, 50,
           50, -50, -50, -28, -64, 28, 64}, {55, 30, -45, 30, 5, -20, 5, 80, 41, -6, 41, 66, -31, -6, -31, 66},
           {65, 30, -55, 30, 5, -30, 5, 90, 35, -22, 57, 60, -25, 82, -47, 0, 57, 0, -25, -22, 35, 82, -47, 60},
           {70, 0, -70, 0, 0, -70, 0, 70, 28, -64, 64, 28, -28, 64, -64, -28, 50, -50, 50, 50, -50, -50, -50, 50, -28,
           -64, 28, 64, 64, -28, -64, 28}, {5, -20, 5, 80, 41, -6, -31, 66, 55, 30, -55, 30, 41, 66, -31, -6},
           {5, -30, 5, 90, 35, -22, -25, 82, 57, 0, -47, 60, 65, 30, -55, 30, 57, 60, -47, 0, -25, -22, 35, 82},
           {0, 50, 0, -50, 36, 36, -36, -36, 50, 0, -50, 0, 36, -36, -36, 36},
           {0, 60, 0, -60, 30, 52, -30, -52, 52, 30, -52, -30, 60, 0, -60, 0, 52, -30, -52, 30, -30, 52, 30, -52}};
   /**
    * Every row has twelve ints. Rows 0 to 21 are identical. Positions 4, 7 and 10 are 0 in every
    * row, and position 9 is always 1 or 4. Position 6 is 0 for rows 0 to 21 and -1 for every row
    * after them. Position 11 is 2 except in four consecutive rows where it is 0.
    */
   public int[][] monsterStats = new int[][]{{1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2},
           {1, 1, -40, -40, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 3, -40, -40, 0, 400, -1, 0, 0, 1, 0, 2},
           {2, 8, 0, 0, 0, 0, -1, 0, 1, 1, 0, 2}, {2, 12, 0, 0, 0, 200, -1, 0, 1, 1, 0, 2},
           {1, 6, 18, 18, 0, 300, -1, 0, 0, 4, 0, 2}, {1, 4, 16, 16, 0, 300, -1, 0, 1, 4, 0, 2},
           {1, 4, 20, 12, 0, 350, -1, 0, 1, 4, 0, 2}, {4, 8, 0, 0, 0, 200, -1, 0, 1, 1, 0, 2},
           {4, 12, 0, 12, 0, 200, -1, 0, 1, 1, 0, 2}, {1, 3, 12, 12, 0, 400, -1, 0, 0, 1, 0, 2},
           {1, 2, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2}, {3, 6, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 8, 0, 12, 0, 200, -1, 0, 1, 1, 0, 2}, {1, 12, 0, 12, 0, 200, -1, 0, 1, 1, 0, 2},
           {2, 16, 0, 12, 0, 200, -1, 0, 1, 1, 0, 2}, {1, 3, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 6, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2}, {1, 9, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 1, 40, 40, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 5, 40, 40, 0, 400, -1, 0, 0, 1, 0, 2},
           {2, 16, 0, 0, 0, 200, -1, 0, 1, 1, 0, 2}, {1, 3, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 5, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2}, {1, 7, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 1, 40, 40, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 5, -40, -40, 0, 400, -1, 0, 0, 1, 0, 2},
           {9, 18, 12, 12, 0, 400, -1, 0, 0, 4, 0, 2}, {1, 1, 12, 12, 0, 200, -1, 0, 0, 1, 0, 2},
           {1, 6, 12, 12, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 9, 12, 12, 0, 400, -1, 0, 0, 1, 0, 2},
           {1, 1, 18, 18, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 3, 18, 18, 0, 400, -1, 0, 0, 1, 0, 2},
           {1, 6, 18, 18, 0, 400, -1, 0, 0, 1, 0, 2}, {1, 9, 18, 18, 0, 400, -1, 0, 1, 1, 0, 2},
           {1, 10, 12, 12, 0, 400, -1, 0, 1, 1, 0, 2}, {2, 10, 12, 12, 0, 400, -1, 0, 1, 1, 0, 2},
           {1, 1, 18, 18, 0, 300, -1, 0, 0, 4, 0, 2}, {1, 1, 0, 12, 0, 200, -1, 0, 0, 1, 0, 0},
           {1, 1, 0, 12, 0, 200, -1, 0, 0, 1, 0, 0}, {1, 1, 0, 12, 0, 200, -1, 0, 0, 1, 0, 0},
           {1, 1, 0, 12, 0, 200, -1, 0, 0, 1, 0, 0}, {5, 10, 18, 18, 0, 400, -1, 0, 0, 4, 0, 2},
           {1, 10, -40, -40, 0, 400, -1, 0, 0, 1, 0, 2}};
   /**
    * The starting value is -99, which cannot be mistaken for a real count of zero or more, nor for
    * the -1 used elsewhere in this class.
    */
   public int particleCount = -99;
   public int activeCount = 0;
   public int[][] stateTable;
   public int[][] positionTable;
   public int[][] slotTable;
   public int[][] attributeUpgrades;
   /**
    * Both slots start null, and each holds an Image only after code assigns one.
    */
   public Image[] bufferImages = new Image[2];
   public static short[][] tileGraphics;
   /**
    * The outer array has a single slot that starts null, so tileSheets[0] must be assigned before
    * tileSheets[0][i] is read.
    */
   public static short[][][] tileSheets = new short[1][][];
   public static short[][] spriteSheets;
   public static short[][] fontWidths;
   public static Image[][] mapTiles = new Image[6][];
   /**
    * These three static arrays each have nine slots whose inner arrays start null, so each slot
    * must be filled before it is indexed.
    */
   public static Image[][][] monsterImages = new Image[9][][];
   public static Image[][][] bossImages = new Image[9][][];
   public static Image[][][] npcImages = new Image[9][][];
   public static Image[][] effectImages = new Image[7][];
   /**
    * There are ten rows, with row 0 empty. Every other row starts with 0 and rises strictly, with
    * no value above 7; for example, row 6 is (0, 1, 3, 5, 7).
    */
   public static byte[][] blackoutRooms = new byte[][]{new byte[0], {0, 2, 7}, {0, 4}, {0, 2, 4}, {0, 1, 3, 5}, {0, 2, 4}, {0, 1, 3, 5, 7},
           {0, 2, 5, 6}, {0, 1, 5, 6}, {0, 3, 6}};
   /**
    * This has the same 10-row shape as blackoutRooms, with row 0 empty. Each of the other rows holds
    * exactly three values.
    */
   public static byte[][] itemColumns = new byte[][]{new byte[0], {9, 6, 10}, {8, 6, 10}, {9, 6, 12}, {9, 5, 10}, {9, 6, 12}, {9, 4, 10},
           {9, 5, 12}, {8, 4, 13}, {7, 2, 10}};
   public int[] effectTimers2Unused = null;
   byte[] damageFactors = null;
   /**
    * There are forty-three entries, each -1 or 0. The zeros sit at indices 10 to 13, at 26 and at
    * 37 to 40, and every other index holds -1.
    */
   public static byte[] tileSolidity = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
           -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, -1, -1};
   public static byte[][][] mapCollision = null;
   /**
    * There are ten rows, with row 0 empty. Each other row has three sub-arrays, of which the first
    * is always empty. Non-empty sub-arrays are read as pairs whose second value is 2 or 3. For
    * example, row 1 is (), (28, 2), (21, 2, 16, 3). An id can repeat inside one sub-array, as in
    * row 7's (14, 3, 14, 3).
    */
   public int[][][] itemRecipes = new int[][][]{new int[0][], {new int[0], {28, 2}, {21, 2, 16, 3}}, {new int[0], {14, 3}, {16, 3, 10, 3}},
           {new int[0], {21, 3}, {21, 3, 14, 3}}, {new int[0], {14, 3}, {21, 3, 14, 3}},
           {new int[0], {23, 3}, {21, 3}}, {new int[0], {21, 3}, new int[0]}, {new int[0], new int[0], {14, 3, 14, 3}},
           {new int[0], new int[0], {14, 3}}, {new int[0], new int[0], new int[0]}};
   short[][] tileAttributes = null;
   /**
    * The table has fifty-eight slots whose inner arrays start null, each to be filled before it is
    * indexed.
    */
   public static Image[][] uiImages = new Image[58][];
   public static Image[] buttonImages = new Image[3];
   public static Image[] iconImages = new Image[2];
   /**
    * Every row in this table is zero-length, so any element read throws until the row is replaced
    * with a new array.
    */
   public int[][] monsterDropTables = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
           new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
           new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
           new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
   /**
    * Indices 0 to 4 and 40 to 45 hold 0. For each index i from 5 to 39, the value is at most i and
    * points to the first index of its run, and that index holds itself; for example,
    * levelTable[27] is 25 and levelTable[25] is 25. That rule does not hold at the last index:
    * levelTable[46] is 24, but levelTable[24] is 22.
    */
   byte[] levelTable = new byte[]{0, 0, 0, 0, 0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 15, 15, 17, 17, 19, 19, 19, 22, 22, 22, 25, 25, 25,
           25, 25, 30, 30, 30, 30, 34, 34, 34, 34, 34, 39, 0, 0, 0, 0, 0, 0, 24};
   /**
    * The starting contents match levelTable element for element, but it is a separate array, so
    * writing to one leaves the other unchanged.
    */
   byte[] levelBonus = new byte[]{0, 0, 0, 0, 0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 15, 15, 17, 17, 19, 19, 19, 22, 22, 22, 25, 25, 25,
           25, 25, 30, 30, 30, 30, 34, 34, 34, 34, 34, 39, 0, 0, 0, 0, 0, 0, 24};
   /**
    * Each row has six ints: an id between 56 and 73, a count of 1 or 2, a 0, an x from 30 to 530,
    * a y of 240, 250 or 260, and a final 0. For example, the row (56, 2, 0, 450, 240, 0) is the
    * only one here with a count of 2.
    */
   int[][] objectSpawns = new int[][]{{71, 1, 0, 330, 250, 0}, {70, 1, 0, 470, 250, 0}, {65, 1, 0, 240, 240, 0}, {65, 1, 0, 30, 240, 0},
           {64, 1, 0, 364, 240, 0}, {68, 1, 0, 356, 240, 0}, {68, 1, 0, 74, 240, 0}, {67, 1, 0, 270, 240, 0},
           {56, 2, 0, 450, 240, 0}, {59, 1, 0, 210, 240, 0}, {61, 1, 0, 100, 240, 0}, {66, 1, 0, 180, 240, 0},
           {72, 1, 0, 30, 260, 0}, {73, 1, 0, 530, 260, 0}};
   public int defaultSlot = 2;
   /**
    * Rows use the same six-int layout as objectSpawns, with a count of 1 and a y of 240 in each
    * row.
    */
   int[][] bossSpawns = new int[][]{{65, 1, 0, 61, 240, 0}, {68, 1, 0, 30, 240, 0}, {68, 1, 0, 165, 240, 0}, {64, 1, 0, 110, 240, 0},
           {66, 1, 0, 54, 240, 0}, {67, 1, 0, 210, 240, 0}, {60, 1, 0, 74, 240, 0}};
   /**
    * There are fourteen strings: the first eight are non-empty and the last six are "". Indices 2
    * and 3 hold the same text, as do 4 and 5, and 6 and 7.
    */
   String[] armorDescriptions = new String[]{"\u65e0", "\u4e0d\u53d7\u98ce\u529b\u5f71\u54cd", "\u51b0\u5c01\u5730\u4e0a\u4e0d\u6ed1",
           "\u51b0\u5c01\u5730\u4e0a\u4e0d\u6ed1", "\u707c\u70ed\u5730\u4e0a\u65e0\u4f24",
           "\u707c\u70ed\u5730\u4e0a\u65e0\u4f24", "\u6c38\u8fdc\u4e0d\u4f1a\u4e2d\u6bd2",
           "\u6c38\u8fdc\u4e0d\u4f1a\u4e2d\u6bd2", "", "", "", "", "", ""};
   /**
    * There are twenty-two strings, and each non-empty one ends in "+20%", "+50%" or "+100%". The
    * last three are "". Some neighbouring entries are identical, such as 3 and 4, 5 and 6, 8 and
    * 9, and 10 and 11.
    */
   String[] skillDescriptions = new String[]{"\u79fb\u52a8\u6548\u679c+20%", "\u79fb\u52a8\u6548\u679c+50%", "\u79fb\u52a8\u6548\u679c+100%",
           "\u56de\u590d\u6548\u679c+20%", "\u56de\u590d\u6548\u679c+20%", "\u56de\u590d\u6548\u679c+50%",
           "\u56de\u590d\u6548\u679c+50%", "\u56de\u590d\u6548\u679c+100%", "\u84c4\u529b\u6548\u679c+20%",
           "\u84c4\u529b\u6548\u679c+20%", "\u84c4\u529b\u6548\u679c+50%", "\u84c4\u529b\u6548\u679c+50%",
           "\u84c4\u529b\u6548\u679c+100%", "\u5438\u8840\u6548\u679c+20%", "\u5438\u8840\u6548\u679c+50%",
           "\u5438\u8840\u6548\u679c+100%", "\u653b\u51fb\u6548\u679c+20%", "\u653b\u51fb\u6548\u679c+50%",
           "\u653b\u51fb\u6548\u679c+100%", "", "", ""};
   /**
    * The top level has String[][] parts of different sizes, and the parts at indices 1 and 2 are
    * zero-length, so ruleText[1][0] throws. Several rows near the end of part 0 repeat, string for
    * string, groups also found in storyText. Since they are separate arrays, editing one copy does
    * not change the other.
    */
   String[][][] ruleText = new String[][][]{{{"\u730e\u4eba\u5b88\u5219\u7b2c\u4e00\u6761\uff1a",
           "\u65e0\u8bba\u5982\u4f55\u90fd\u4e0d\u80fd\u94e4\u800c\u8d70",
           "\u9669\uff01\u53ea\u6709\u6d3b\u4e0b\u53bb\u624d\u4f1a\u6709", "\u66f4\u591a\u53ef\u80fd\uff01"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u4e8c\u6761\uff1a",
           "\u9488\u5bf9\u4e0d\u540c\u7684\u654c\u4eba\u9700\u8981\u4f7f",
           "\u7528\u5bf9\u5e94\u7684\u6b66\u5668\u548c\u6218\u6597\u65b9",
           "\u5f0f\uff01\u667a\u6167\u4e0e\u52c7\u6c14\u540c\u6837\u7684", "\u91cd\u8981\uff01"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u4e09\u6761\uff1a",
           "\u5355\u51ed\u4e2a\u4eba\u7684\u80fd\u529b\u662f\u65e0\u6cd5",
           "\u5b8c\u6210\u4efb\u4f55\u4e8b\u7684\uff01\u6280\u5e08\u548c",
           "\u5546\u4eba\u5728\u4e0d\u540c\u65b9\u9762\u4f1a\u7ed9\u4f60",
           "\u66f4\u6709\u529b\u7684\u652f\u63f4\u3002"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u56db\u6761\uff1a",
           "\u52e4\u594b\u6bd4\u5e78\u8fd0\u66f4\u53ef\u9760\uff01",
           "\u53ea\u8981\u5b8c\u6210\u591f\u591a\u7684\u4efb\u52a1\uff0c",
           "\u518d\u7a00\u6709\u7684\u7d20\u6750\u4e5f\u4e0d\u7528\u53d1", "\u6101\u4e86\u3002"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u4e94\u6761\uff1a", "\u4e0d\u8981\u88ab\u8f9b\u82e6\u51fb\u8d25\uff01",
           "\u540c\u4e00\u4e2a\u4efb\u52a1\uff0c\u4e3a\u4e86\u83b7\u5f97",
           "\u62a5\u916c\u548c\u6536\u96c6\u7d20\u6750\uff0c\u4e5f\u53ef", "\u4ee5\u91cd\u590d\u6311\u6218\uff01"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u516d\u6761\uff1a",
           "\u5c5e\u6027\u7684\u7b49\u7ea7\u51b3\u5b9a\u4e86\u730e\u4eba",
           "\u81ea\u8eab\u7684\u80fd\u529b\u3002\u6240\u4ee5\u8981\u8bb0",
           "\u5f97\u8ba4\u771f\u5347\u7ea7\u5c5e\u6027\u3002"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u4e03\u6761\uff1a",
           "\u6b66\u5668\u53ef\u4ee5\u5347\u7ea7\u548c\u9644\u9b54\uff0c",
           "\u5f3a\u6709\u529b\u7684\u653b\u51fb\u79bb\u4e0d\u5f00\u9ad8",
           "\u7ea7\u6b66\u5668\u3002\u5173\u4e8e\u6b66\u5668\u7684\u5347",
           "\u7ea7\u548c\u9644\u9b54\u8bf7\u8be2\u95ee\u6280\u5e08\u3002"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u516b\u6761\uff1a",
           "\u6280\u5e08\u8fd8\u53ef\u4ee5\u5e2e\u4f60\u628a\u9879\u94fe",
           "\u5347\u7ea7\uff0c\u9ad8\u7b49\u7ea7\u7684\u9879\u94fe\u53ef",
           "\u4ee5\u4fdd\u62a4\u4f60\u4e0d\u53d7\u4f24\u5bb3\u3002\u5177",
           "\u4f53\u60c5\u51b5\u53ef\u4ee5\u8be2\u95ee\u6280\u5e08\u3002"},
           {"\u730e\u4eba\u5b88\u5219\u7b2c\u4e5d\u6761\uff1a",
           "\u52c7\u6562\u7684\u8e0f\u4e0a\u4f60\u7684\u5f81\u7a0b\u4e4b",
           "\u8def\u5427\uff01\u65e0\u8bba\u9762\u524d\u7684\u654c\u4eba",
           "\u591a\u4e48\u5f3a\u5927\uff0c\u4e00\u5207\u90fd\u662f\u4e3a", "\u4e86\u5b88\u62a4\u5bb6\u56ed\uff01"},
           {"\u730e\u4eba\uff01\u6751\u91cc\u51fa\u73b0\u4e86\u975e\u5e38",
           "\u68d8\u624b\u7684\u72b6\u51b5\uff01\u5176\u4ed6\u4eba\u5df2",
           "\u7ecf\u65e0\u8ba1\u53ef\u65bd\u4e86\uff0c\u5927\u5bb6\u7684",
           "\u5e0c\u671b\u90fd\u5bc4\u6258\u5728\u4f60\u8eab\u4e0a\uff01", "\u62ef\u6551\u5927\u5bb6\u5427\uff01"},
           {"\u4e0d\u9519\uff01\u5e72\u8106\u5229\u843d\u7684\u5b8c\u6210",
           "\u4e86\u8fd9\u4e2a\u68d8\u624b\u4efb\u52a1\uff01\u4ee5\u540e",
           "\u8fd8\u4f1a\u6709\u66f4\u9ad8\u7ea7\u7684\u59d4\u6258\u3002",
           "\u62ff\u8d77\u6b66\u5668\uff0c\u7ee7\u7eed\u4f60\u7684\u5f81", "\u7a0b\u5427\uff01"},
           {"\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG", "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG",
           "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG", "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG",
           "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG"},
           {"\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG", "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG",
           "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG", "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG",
           "\u8be5\u6587\u5b57\u51fa\u73b0\u5c31\u662fBUG"},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u707c\u70ed\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u706b\u7075\u9879\u94fe1", "", "", ""},
           {"\u770b\u6765\u4f60\u7684\u6218\u6597\u6280\u5de7\u8d8a\u6765",
           "\u8d8a\u9ad8\u4e86\uff0c\u4e0a\u53e4\u4f20\u627f\u7684\u9644",
           "\u9b54\u6280\u672f\u8bf4\u4e0d\u5b9a\u80fd\u5e2e\u4f60\u66f4",
           "\u591a\u7684\u5fd9\uff0c\u53ea\u6709\u5e26\u6709\u9644\u9b54",
           "\u5b54\u7684\u6b66\u5668\u624d\u80fd\u5728\u6280\u5e08\u5904",
           "\u8fdb\u884c\u9644\u9b54\u52a0\u5de5\uff0c\u53e6\u5916\u4e0d",
           "\u540c\u7684\u6b66\u5668\u4f1a\u5bf9\u4e0d\u540c\u7684\u9644",
           "\u9b54\u4f1a\u6709\u589e\u5f3a\u7684\u6548\u679c\uff0c\u8fd9",
           "\u91cc\u6709\u4e00\u4e9b\u6750\u6599\uff0c\u4f60\u62ff\u53bb",
           "\u505a\u4e00\u6b21\u9644\u9b54\u5427\u3002", "\u83b7\u5f97\uff1a\u706b\u72d0\u4e4b\u722ax2",
           "\u83b7\u5f97\uff1a\u5de8\u86c7\u4e4b\u773cx2", "\u83b7\u5f97\uff1a\u4ea1\u7075\u9aa8\u788e\u7247x2",
           "\u83b7\u5f97\uff1a\u7cbe\u7075\u4e4b\u4e1dx5", "\u83b7\u5f97\uff1a\u91d1\u94b11000"},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u971c\u51bb\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u51b0\u7075\u9879\u94fe1", "", "", ""},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u5438\u8840\u4e4b\u5f131",
           "\u83b7\u5f97\u9632\u5177\uff1a\u9b54\u6cd5\u9879\u94fe1", "", "", ""},
           {"\u606d\u559c\u4f60\u5b8c\u6210\u4efb\u52a1\uff01", "\u4f60\u8868\u73b0\u975e\u5e38\u51fa\u8272\uff01",
           "\u6211\u7ed9\u4f60\u51c6\u5907\u4e86\u65b0\u88c5\u5907\uff0c",
           "\u53bb\u8fce\u63a5\u65b0\u7684\u6311\u6218\u5427\uff01", "",
           "\u83b7\u5f97\u6b66\u5668\uff1a\u9b54\u6cd5\u4e4b\u5f131", "", "", "", ""}}, new String[0][],
           new String[0][],
           {{"\u672c\u5e97\u7684\u5b58\u8d27\u5f88\u5145\u8db3\u7684\uff0c",
           "\u800c\u4e14\u79cd\u7c7b\u7e41\u591a\uff0c\u53ea\u8981\u60a8",
           "\u6709\u9700\u8981\uff0c\u65e0\u8bba\u6570\u91cf\u591a\u5c11",
           "\u90fd\u53ef\u4ee5\u6ee1\u8db3\u60a8\uff01"},
           {"\u5728\u4efb\u52a1\u4e2d\u5584\u7528\u9053\u5177\u7684\u8bdd",
           "\u53ef\u4ee5\u907f\u514d\u5f88\u591a\u4e0d\u5fc5\u8981\u7684",
           "\u9ebb\u70e6\uff0c\u4e5f\u4f1a\u66f4\u52a0\u987a\u5229\u7684", "\u5b8c\u6210\u4efb\u52a1\u5462\u3002"},
           {"\u4f60\u770b\u5230\u5de6\u8fb9\u9ec4\u8272\u5934\u53d1\u7684",
           "\u90a3\u4f4d\u4e86\u5417\uff1f\u4ed6\u662f\u8fd9\u91cc\u7684",
           "\u6280\u5e08\uff0c\u4ec0\u4e48\uff1f\u4f60\u89c9\u5f97\u4ed6",
           "\u770b\u8d77\u6765\u602a\u602a\u7684\uff1f\u54c8\u54c8\uff0c",
           "\u4e0d\u4f1a\u7684\u5566\u3002\u867d\u7136\u4eba\u662f\u6709",
           "\u70b9\u5947\u7279\uff0c\u4f46\u4ed6\u7684\u624b\u827a\u5f88",
           "\u5389\u5bb3\u7684\u3002\u6709\u65f6\u95f4\u7684\u8bdd\u4e00",
           "\u5b9a\u8981\u53bb\u770b\u770b\u54df\uff01"},
           {"\u6751\u957f\u7237\u7237\u603b\u662f\u5f88\u548c\u853c\u7684",
           "\u6837\u5b50\u5462\uff0c\u4f46\u542c\u8bf4\u4ed6\u5e74\u8f7b",
           "\u7684\u65f6\u5019\u53ef\u662f\u4e2a\u5f88\u5389\u5bb3\u7684", "\u89d2\u8272\u54e6\uff01"},
           {"\u6b22\u8fce\u5149\u4e34\uff01", "\u9601\u4e0b\u9700\u8981\u4e9b\u4ec0\u4e48\u5462\uff1f"},
           {"\u5c0f\u5e97\u4ee5\u524d\u662f\u59d0\u59d0\u548c\u6211\u5171",
           "\u540c\u7ecf\u8425\u7684\uff0c\u4f46\u53ea\u9760\u4e00\u95f4",
           "\u5c0f\u5e97\u6839\u672c\u65e0\u6cd5\u7ef4\u6301\u4e24\u4eba",
           "\u7684\u751f\u6d3b\u554a\uff0c\u4e8e\u662f\u5979\u53bb\u505a",
           "\u65c5\u884c\u5546\u4eba\u4e86\u2026\u2026"},
           {"\u59d0\u59d0\u628a\u5e97\u4ea4\u7ed9\u6211\u4e4b\u540e\u5c31",
           "\u53bb\u56db\u5904\u7ecf\u5546\u65c5\u884c\u4e86\uff0c\u5728",
           "\u6751\u5916\u78b0\u5230\u5979\u7684\u8bdd\uff0c\u4e00\u5b9a",
           "\u8981\u8ddf\u5979\u6253\u4e2a\u62db\u547c\u54e6\uff01"},
           {"\u6751\u91cc\u53c8\u6765\u65b0\u730e\u4eba\u4e86\uff01",
           "\u53bb\u627e\u6751\u957f\u7237\u7237\u5427\uff0c\u901a\u8fc7",
           "\u4e86\u4ed6\u7684\u8003\u8bd5\u624d\u80fd\u6210\u4e3a\u4e00",
           "\u540d\u771f\u6b63\u7684\u730e\u4eba\u54e6\uff01"},
           {"\u55e8\uff01\u6b22\u8fce\u5149\u4e34\u672c\u5c0f\u5e97\uff01",
           "\u54c7\uff01\u4f60\u4e00\u5b9a\u5c31\u662f\u4e4b\u524d\u6740",
           "\u6b7b\u6df1\u6e0a\u86c7\u738b\u7684\u730e\u4eba\u5427\uff01",
           "\u5c45\u7136\u6709\u5e78\u89c1\u5230\u672c\u4eba\uff01\u592a",
           "\u5174\u594b\u4e86\uff01\u6211\u8fd8\u4ee5\u4e3a\u4f1a\u662f",
           "\u4f4d\u6ee1\u8138\u80e1\u5b50\u7684\u5927\u53d4\uff0c\u6ca1",
           "\u60f3\u5230\u4f1a\u662f\u8fd9\u4e48\u5e74\u8f7b\u7684\u5e05",
           "\u54e5\u5462\uff01\u54c8\uff0c\u6211\u597d\u50cf\u592a\u8fc7",
           "\u6fc0\u52a8\u4e86\u3002\u81ea\u6211\u4ecb\u7ecd\u5427\uff0c",
           "\u6211\u662f\u6751\u5b50\u91cc\u7684\u5546\u4eba\uff0c\u6211",
           "\u8fd9\u91cc\u6709\u5f88\u591a\u5bf9\u72e9\u730e\u6709\u5e2e",
           "\u52a9\u7684\u4e1c\u897f\u54e6\uff01\u6709\u4efb\u4f55\u9700",
           "\u6c42\u7684\u8bdd\u5c3d\u7ba1\u6765\u627e\u6211\u5427\uff01",
           "\u968f\u65f6\u606d\u5019\u5149\u4e34\u54e6\uff01"},
           {"\u6258\u60a8\u7684\u798f\uff0c\u6700\u8fd1\u51fa\u6765\u6363",
           "\u4e71\u7684\u602a\u7269\u5c11\u4e86\u5f88\u591a\uff0c\u8fd0",
           "\u9001\u8d27\u7269\u4e5f\u53d8\u5f97\u7545\u901a\u4e86\u4e0d",
           "\u5c11\u3002\u771f\u662f\u592a\u611f\u8c22\u4e86\uff01"}},
           {{"\u6751\u5b50\u91cc\u7684\u5546\u4eba\u662f\u6211\u7684\u59b9",
           "\u59b9\uff0c\u7559\u5979\u4e00\u4e2a\u4eba\u7ecf\u8425\u5e97",
           "\u94fa\uff0c\u6211\u8fd9\u4e2a\u505a\u59d0\u59d0\u7684\u4e5f",
           "\u4e0d\u5fcd\u5fc3\u554a\uff01\u8981\u7ef4\u6301\u751f\u8ba1",
           "\u4e5f\u53ea\u80fd\u8f9b\u82e6\u4e00\u4e9b\u4e86\u3002"},
           {"\u65c5\u884c\u5546\u4eba\u53ef\u4e0d\u50cf\u522b\u4eba\u4ee5",
           "\u4e3a\u7684\u90a3\u4e48\u8f7b\u677e\u6109\u5feb\uff0c\u5c24",
           "\u5176\u662f\u5728\u8fd9\u4e2a\u602a\u7269\u6a2a\u884c\u7684",
           "\u5e74\u4ee3\u2026\u2026\u751f\u5b58\u53d8\u5f97\u66f4\u52a0", "\u8270\u96be\u4e86\u5462\u2026\u2026",
           "\u554a\uff01\u73b0\u5728\u53ef\u4e0d\u662f\u8bf4\u4e27\u6c14",
           "\u8bdd\u7684\u65f6\u5019\uff0c\u6211\u5f97\u52a0\u500d\u52aa",
           "\u529b\uff01\u59b9\u59b9\u8fd8\u5728\u5bb6\u91cc\u7b49\u6211", "\u5462\u3002"},
           {"\u59b9\u59b9\u4ece\u6765\u90fd\u662f\u5f88\u5929\u771f\u70c2",
           "\u6f2b\u7684\u6837\u5b50\uff0c\u5979\u80fd\u4e00\u76f4\u5f00",
           "\u5fc3\u5feb\u4e50\u5c31\u662f\u6211\u6700\u5927\u7684\u5e78", "\u798f\u4e86\u2026\u2026"},
           {"\u6751\u91cc\u6280\u5e08\u5148\u751f\u52a0\u5de5\u88c5\u5907",
           "\u7684\u624b\u827a\u975e\u5e38\u68d2\u5462\uff01\u5468\u56f4",
           "\u5f88\u591a\u6751\u5b50\u7684\u730e\u4eba\uff0c\u90fd\u4f1a",
           "\u6765\u627e\u4ed6\u52a0\u5de5\u88c5\u5907\u3002", "\u4e00\u5b9a\u8981\u53bb\u8bd5\u8bd5\u54e6\uff01"},
           {"\u6751\u91cc\u90a3\u4f4d\u6280\u5e08\u5148\u751f\uff0c\u4ed6",
           "\u7684\u624b\u827a\u8fdc\u8fd1\u95fb\u540d\u7684\u54e6\uff01",
           "\u5f13\u7bad\u6216\u9879\u94fe\u4ec0\u4e48\u7684\uff0c\u62ff",
           "\u7ed9\u4ed6\u52a0\u5de5\u5c31\u4e00\u5b9a\u6ca1\u6709\u95ee", "\u9898\u5566\uff01"},
           {"\u6bcf\u6b21\u770b\u5230\u730e\u4eba\u4eec\u52c7\u6562\u5411",
           "\u524d\u7684\u80cc\u5f71\uff0c\u6211\u90fd\u4f1a\u611f\u6168",
           "\u4e07\u5343\u2026\u2026\u6211\u76f8\u4fe1\u603b\u6709\u4e00",
           "\u5929\u4e00\u5b9a\u4f1a\u51fa\u73b0\u4e00\u4f4d\u62ef\u6551", "\u6211\u4eec\u7684\u82f1\u96c4\uff01"},
           {"\u730e\u4eba\u5148\u751f\uff01\u60a8\u597d\uff01",
           "\u521d\u6b21\u89c1\u9762\uff0c\u6211\u662f\u6751\u5b50\u7684",
           "\u65c5\u884c\u5546\u4eba\uff0c\u4e13\u95e8\u5728\u4efb\u52a1",
           "\u533a\u57df\u4e3a\u730e\u4eba\u63d0\u4f9b\u7269\u8d44\u8865",
           "\u7ed9\uff0c\u6709\u9700\u8981\u5c3d\u7ba1\u63d0\u54e6\uff01"},
           {"\u6258\u60a8\u7684\u798f\uff0c\u6700\u8fd1\u51fa\u6765\u6363",
           "\u4e71\u7684\u602a\u7269\u5c11\u4e86\u5f88\u591a\uff0c\u8fd0",
           "\u9001\u8d27\u7269\u4e5f\u53d8\u5f97\u7545\u901a\u4e86\u4e0d",
           "\u5c11\u3002\u771f\u662f\u592a\u611f\u8c22\u4e86\uff01"}},
           {{"\u6b66\u5668\u548c\u9879\u94fe\u90fd\u9700\u8981\u4e0d\u65ad",
           "\u7684\u8fdb\u884c\u5347\u7ea7\uff0c\u624d\u4f1a\u53d8\u5f97", "\u66f4\u52a0\u5389\u5bb3\uff01"},
           {"\u6211\u53ef\u4ee5\u5e2e\u4f60\u5728\u6b66\u5668\u4e0a\u9644",
           "\u52a0\u4e00\u4e9b\u9b54\u6cd5\uff0c\u8fd9\u6837\u4f60\u7684",
           "\u6b66\u5668\u5c31\u4f1a\u53d8\u5f97\u66f4\u5f3a\u5927\uff01"},
           {"\u6b66\u5668\u7684\u6027\u80fd\u4f1a\u53d7\u5230\u52a0\u5de5",
           "\u6750\u6599\u7684\u5f71\u54cd\uff0c\u6bd4\u5982\u706b\u5143",
           "\u7d20\u6750\u6599\u52a0\u5de5\u51fa\u6765\u7684\u6b66\u5668",
           "\u5c31\u4f1a\u62e5\u6709\u706b\u7130\u7684\u529b\u91cf\uff01"},
           {"\u9879\u94fe\u7684\u6027\u80fd\u4f1a\u53d7\u5230\u52a0\u5de5",
           "\u6750\u6599\u7684\u5f71\u54cd\uff0c\u6bd4\u5982\u51b0\u5143",
           "\u7d20\u6750\u6599\u52a0\u5de5\u7684\u9879\u94fe\u5c31\u4f1a",
           "\u62e5\u6709\u62b5\u6297\u51b0\u51b7\u7684\u529b\u91cf\uff01"},
           {"\u9879\u94fe\u7684\u9632\u5fa1\u529b\u662f\u53ef\u4ee5\u63d0",
           "\u5347\u7684\uff0c\u4ec0\u4e48\uff1f\u4f60\u4e0d\u77e5\u9053",
           "\u5417\uff1f\u8fd8\u4e0d\u5feb\u6765\u8bd5\u8bd5\u770b\uff01"},
           {"\u5c5e\u6027\u5347\u7ea7\u662f\u72e9\u730e\u751f\u6d3b\u5f88",
           "\u91cd\u8981\u7684\u4e00\u73af\uff0c\u5c5e\u6027\u7b49\u7ea7",
           "\u76f4\u63a5\u51b3\u5b9a\u4e86\u4e00\u4e2a\u730e\u4eba\u7684", "\u81ea\u8eab\u4fee\u4e3a\uff01"},
           {"\u6b66\u5668\u4e0e\u9879\u94fe\u7684\u52a0\u5de5\uff0c\u662f",
           "\u6c38\u8fdc\u4e0d\u4f1a\u5931\u8d25\u7684\uff01\u6240\u4ee5",
           "\u5c3d\u7ba1\u653e\u5fc3\u7684\u53bb\u52a0\u5de5\u5427\u3002"},
           {"\u4e0d\u540c\u9879\u94fe\u662f\u6709\u4e0d\u540c\u7684\u7279",
           "\u522b\u6548\u679c\u7684\uff0c\u6bd4\u5982\u9b54\u6cd5\u9879",
           "\u94fe\u53ef\u4ee5\u8ba9\u4f60\u5b8c\u5168\u4e0d\u4f1a\u4e2d", "\u6bd2\uff0c\u5f88\u68d2\u5427\uff1f "},
           {"\u6709\u9644\u9b54\u5b54\u7684\u5f13\u53ef\u4ee5\u9644\u52a0",
           "\u9b54\u6cd5\uff0c\u6bd4\u5982\u589e\u52a0\u653b\u51fb\u3001",
           "\u589e\u52a0\u8dd1\u6b65\u901f\u5ea6\u3001\u5438\u53d6\u76ee",
           "\u6807\u751f\u547d\u7b49\u7b49\uff0c\u7075\u6d3b\u8fd0\u7528",
           "\u4f1a\u8ba9\u6218\u6597\u66f4\u52a0\u8f7b\u677e\u54e6\uff01"},
           {"\u6709\u4e9b\u9644\u52a0\u9b54\u6cd5\u521d\u671f\u6548\u679c",
           "\u4e00\u822c\uff0c\u4f46\u7b49\u7ea7\u63d0\u9ad8\u4e4b\u540e",
           "\u4f60\u4f1a\u53d1\u73b0\u5b83\u4eec\u53d8\u5f97\u975e\u5e38", "\u5389\u5bb3\u4e86\u5462\uff01"},
           {"\u65b0\u6765\u7684\u730e\u4eba\uff1f", "\u53bb\u627e\u6751\u957f\u5427\uff0c\u901a\u8fc7\u4e86\u4ed6",
           "\u7684\u730e\u4eba\u8003\u8bd5\uff0c\u4f60\u624d\u662f\u4e00",
           "\u540d\u771f\u6b63\u7684\u730e\u4eba\uff01"},
           {"\u54df\uff01\u4f60\u4e00\u5b9a\u662f\u90a3\u4e2a\u5728\u730e",
           "\u4eba\u8003\u8bd5\u4e2d\u5c31\u5e72\u6389\u6df1\u6e0a\u86c7",
           "\u738b\u7684\u5bb6\u4f19\u5427\uff01\u8ddf\u6211\u60f3\u50cf",
           "\u7684\u4e00\u6837\u6d3b\u529b\u56db\u5c04\u5462\uff01",
           "\u4f60\u95ee\u6211\u662f\u8c01\uff1f\uff01\u4f60\u8fde\u6211",
           "\u8fd9\u65b9\u5706\u767e\u91cc\u5185\u4e07\u4e2d\u6311\u4e00",
           "\u7684\u6280\u5e08\u90fd\u4e0d\u77e5\u9053\u5417\uff1f\uff01",
           "\u770b\u6765\u6709\u5fc5\u8981\u597d\u597d\u6559\u5bfc\u4f60", "\u4e00\u4e0b\uff01",
           "\u4e0d\u7ba1\u662f\u5f13\u7bad\u8fd8\u662f\u9879\u94fe\uff0c",
           "\u6211\u7684\u624b\u827a\u53ef\u662f\u88ab\u6240\u6709\u4eba", "\u79f0\u8d5e\u7684\u54df\uff01"}}};
   /**
    * The six rows are 14, 10, 10, 4, 4 and 3 entries long. Rows 0 to 2 contain -1 entries, which
    * are below every valid index and must be checked before use. For example, levelExits[0][1] is
    * -1, while levelExits[0][0] is 8.
    */
   public int[][] levelExits = new int[][]{{8, -1, -1, 9, -1, 13, 15, 16, 17, 10, 10, 10, 10, 10}, {6, -1, 7, 9, 8, 10, 11, 10, 12, 8},
           {4, -1, 5, 7, 6, 8, 8, 8, 9, 6}, {6, 8, 7, 9}, {5, 6, 5, 7}, {9, 11, 10}};
   public int[] trapCooldowns = new int[]{0, 0, 0, 0, 0, 0};
   public int[] rewardSlots = new int[3];
   /**
    * Each row has nine shorts. Column 0 is always a multiple of 3 between 84 and 126 (84 = 3 ×
    * 28), column 5 runs from 0 to 3, and the last column is -1, 0 or 1. Rows 19 and 20 are
    * identical, and the final three rows have 0 in column 7, where all other rows have 10 to 80.
    */
   short[][] equipmentTable = new short[][]{{84, 8, 2, 0, 0, 0, 100, 10, -1}, {87, 5, 5, 0, 0, 0, 200, 20, -1},
           {90, 3, 4, 3, 0, 1, 400, 30, -1}, {93, 6, 4, 0, 0, 1, 200, 10, 1}, {93, 5, 4, 1, 0, 1, 300, 20, 1},
           {96, 4, 3, 3, 0, 2, 500, 30, 1}, {96, 3, 3, 4, 0, 2, 800, 40, 1}, {99, 2, 2, 4, 2, 3, 1200, 50, 1},
           {102, 6, 4, 0, 0, 1, 200, 10, 0}, {102, 5, 4, 1, 0, 1, 300, 20, 0}, {105, 4, 3, 3, 0, 2, 500, 30, 0},
           {105, 3, 3, 4, 0, 2, 800, 40, 0}, {108, 2, 2, 4, 2, 3, 1200, 50, 0}, {111, 1, 6, 3, 0, 1, 500, 30, -1},
           {114, 1, 5, 2, 2, 2, 800, 40, -1}, {117, 1, 2, 4, 3, 3, 1200, 50, -1}, {120, 3, 4, 3, 0, 1, 800, 40, -1},
           {123, 4, 6, 0, 0, 2, 1200, 60, -1}, {126, 1, 2, 4, 3, 3, 1800, 80, -1}, {123, 3, 2, 3, 0, 2, 800, 0, -1},
           {123, 3, 2, 3, 0, 2, 800, 0, -1}, {126, 1, 7, 1, 1, 3, 1200, 0, -1}};
   /**
    * These five levels rise by 70, 30, 40 and 60 in turn. They are stored as shorts, unlike the
    * byte-typed experienceThresholds, so values above 127 fit.
    */
   short[] experienceLevels = new short[]{0, 70, 100, 140, 200};
   /**
    * The table has eleven rows: rows 0 to 6 start with -1, and rows 7 to 10 are empty. Row 2,
    * which is (-1, 4, 1, 4), is the only row longer than two entries.
    */
   short[][] buffTable = new short[][]{{-1, 0}, {-1, 3}, {-1, 4, 1, 4}, {-1, 3}, {-1, 2}, {-1, 5}, {-1, 5}, new short[0], new short[0],
           new short[0], new short[0]};
   short[][] placementGrid = null;
   /**
    * There are eleven rows, with row 0 holding (0) and row 10 empty. Rows 1 to 9 stay within
    * bands: rows 1 and 2 use 1 to 11, rows 3 and 4 use 12 to 17, rows 5 and 6 use 18 to 25, rows 7
    * and 8 use 26 to 33, and row 9 uses 34 to 39. Each pair of rows in a band starts with the same
    * value.
    */
   short[][] tileGroups = new short[][]{{0}, {1, 8, 6, 9, 10, 8, 4, 2, 11}, {1, 10, 3, 11, 6, 7, 5, 4},
           {12, 16, 15, 14, 13, 17, 16, 16, 14}, {12, 13, 17, 13, 17, 15, 14, 16, 14},
           {18, 21, 19, 21, 19, 22, 20, 23, 22}, {18, 19, 25, 24, 23, 19, 25, 24, 20},
           {26, 29, 31, 30, 29, 27, 28, 32, 32}, {26, 31, 33, 30, 29, 28, 27, 33}, {34, 37, 35, 36, 38, 35, 39},
           new short[0]};
   /**
    * Every value lies between 0 and 5, and the array ends with four zeros.
    */
   byte[] spawnRates = new byte[]{2, 1, 1, 1, 1, 2, 1, 3, 2, 1, 2, 1, 2, 2, 2, 2, 3, 1, 3, 1, 3, 1, 2, 1, 1, 1, 1, 3, 2, 1, 2, 2, 3, 1,
           3, 1, 1, 1, 1, 2, 2, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 2, 1, 1, 1, 2, 1, 2, 2, 1, 2, 1, 2, 2, 3, 1, 3, 2, 1, 1,
           1, 3, 1, 4, 2, 1, 2, 1, 5, 1, 0, 0, 0, 0};
   /**
    * Entry i equals (i + 1) / 2 in integer division, so stageScenery[0] is 0, stageScenery[1] and
    * stageScenery[2] are 1, and stageScenery[12] is 6. Each value after 0 covers two neighbouring
    * indices.
    */
   short[] stageScenery = new short[]{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
   protected static int[] cameraBounds = new int[4];
   /**
    * There are eleven rows, as in tileGroups and dialogueScripts, and the first and last rows each
    * hold one empty array. Each inner array in the other rows is a run of triples; for example,
    * (0, 0, 4, 2, 0, 8) is two triples. Rows differ in how many arrays they hold, so each level
    * needs its own bounds check.
    */
   short[][][] menuLayouts = new short[][][]{{new short[0]},
           {{0, 0, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 4, 1, 0, 8, 1, 1, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 4, 2, 0, 8},
           {0, 0, 4, 2, 0, 8}, {0, 0, 4}, {0, 0, 4, 0, 1, 4}, {1, 0, 8}},
           {{0, 0, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 4, 0, 2, 12}, {1, 0, 8}, {0, 0, 4, 1, 0, 8, 1, 1, 8},
           {0, 0, 6, 1, 0, 2}, {0, 0, 5, 1, 0, 9}, {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 4, 2, 0, 8}, {0, 1, 4, 1, 0, 8, 1, 1, 8}, {0, 0, 4}, {0, 0, 12, 0, 2, 4}, {2, 0, 8},
           {0, 0, 4, 2, 0, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 12, 0, 2, 4}, {2, 0, 8}, {0, 0, 12, 0, 2, 4}, {2, 0, 8}, {0, 1, 4, 1, 0, 8, 1, 1, 8},
           {0, 0, 4}, {0, 0, 4, 2, 0, 8}, {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 12, 0, 1, 8}, {0, 0, 4, 2, 0, 8}, {0, 0, 12, 0, 1, 8}, {0, 0, 4},
           {0, 0, 4}, {0, 0, 4, 2, 0, 8}, {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 12, 0, 1, 8}, {0, 0, 6, 1, 0, 2, 2, 0, 2}, {0, 0, 5, 1, 0, 1, 2, 0, 9},
           {0, 0, 4, 2, 0, 8}, {0, 0, 12, 0, 1, 8}, {0, 0, 6, 1, 0, 2, 2, 0, 2}, {0, 0, 5, 1, 0, 1, 2, 0, 9},
           {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 4, 1, 0, 8}, {0, 1, 4, 1, 1, 8, 1, 0, 8}, {0, 0, 4, 1, 0, 8}, {0, 0, 4, 1, 0, 8},
           {0, 0, 4, 0, 1, 8}, {0, 0, 4, 0, 1, 8}, {0, 0, 4}, {0, 0, 4}},
           {{0, 0, 8}, {0, 1, 4, 1, 1, 8, 1, 0, 8}, {0, 0, 4}, {0, 0, 4, 1, 0, 8}, {0, 0, 4, 1, 0, 8},
           {0, 0, 4, 0, 1, 8}, {0, 0, 4, 0, 1, 8}, {0, 0, 4}},
           {{0, 0, 8}, {0, 0, 6, 1, 0, 8}, {0, 0, 2, 0, 2, 1}, {0, 0, 2, 0, 3, 12}, {0, 0, 4, 1, 0, 2},
           {0, 0, 2, 0, 2, 1}, {0, 0, 1, 2, 0, 1, 4, 0, 1}}, {new short[0]}};
   short[][][] zoneAreas = null;

   /**
    * The body is empty, so creating an instance only runs MoveCalculator's no-argument constructor
    * and then the field initializers above. Any table declared null stays null until other code
    * assigns it.
    */
   public GameWorld() {
   }
}
