/**
 * Holds static lookup tables of names, sizes, scores and small codes, all addressed by integer
 * index. The class has no methods, and any link between tables rests only on matching positions.
 * Most references are final, but letterFrames, digitFrames and glyphFrames are not, so these three
 * can be reassigned at run time.
 */
public final class GameData {

  /**
   * glyphWidths, glyphHeights, letterFrames, digitFrames and glyphFrames each have three entries,
   * the same count as fontImageNames, so one index reaches a matching entry in all of them.
   */
  public static final int[] glyphWidths = { 12, 11, 11 };

  public static final int[] glyphHeights = { 13, 13, 13 };

  public static int[]       letterFrames = { 0, -1, -1 };

  public static int[]       digitFrames = { 26, 0, 0 };

  public static int[]       glyphFrames = { 36, 10, 10 };

  /**
   * Six rows of different lengths, in which the values 3 to 14 each appear exactly once.
   */
  public static final byte[][] effectTracks     = { { 6, 7, 8 }, { 4 }, { 3 },
      { 5 }, { 9, 10, 11 }, { 12, 13, 14 }          };

  /**
   * spriteIds, spriteNames and spriteKeys each hold 26 entries in matching order. spriteIds skips
   * 1 and 20, so an id is not its own index (id 21 sits at index 19), and every spriteKeys entry
   * is -1.
   */
  public static final short[]  spriteIds        = { 0, 2, 3, 4, 5, 6, 7, 8, 9,
      10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 23, 24, 25, 26, 27 };

  public static final String[] spriteNames      = { "texiao1", "yazi_youyong",
      "xiaoyu1", "xiaoyu2", "xiaoyu3", "eyu", "shayu", "ban", "qie",
      "bingkuai1", "bingkuai2", "bingkuai3", "zhong", "yazi_fei", "lee6",
      "chudian", "leidian", "life", "girl", "yanwu", "paobuji", "npc_baba",
      "npc_mama", "npc_didi", "npc_meimei", "npc2"          };

  public static final int[]    spriteKeys       = { -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1                                        };

  public static final String[] fontImageNames   = { "word0", "word1", "word2" };

  /**
   * menuImageNames and menuImageAliases both have five entries in the same order.
   */
  public static final String[] menuImageNames   = { "x01", "x03", "x06", "x04",
      "x02"                                         };

  public static final String[] menuImageAliases = { "x1", "x3", "x6", "x4", "x2" };

  public static final String[] backgroundNames  = { "menuBg1", "menuBg2",
      "menuBg3", "tongguan2", "tongguan1"           };

  public static final String[] loadingImageNames = { "load1", "load4" };

  public static final int[]    labelWidths      = { 68, 63 };

  public static final int[]    labelHeights     = { 18, 14 };

  public static final int[]    itemWidths       = { 143, 146 };

  public static final int[]    itemHeights      = { 27, 36 };

  /**
   * Eleven two-byte rows whose first bytes are 0 to 10, each used once; the second byte is -1 in
   * six rows.
   */
  public static final byte[][] attackTable      = {
      { 0, 0 },
      { 1, -1 },    { 2, -1 },
      { 3, 1 },     { 5, 2 },
      { 6, 3 },     { 7, -1 },
      { 8, 4 },     { 9, -1 },
      { 10, -1 },   { 4, -1 }                      };

  /**
   * Six rows of four scores, each row in descending order.
   */
  public static final short[][] levelUpScores = { { 2500, 1000, 250, 30 },
      { 4500, 2000, 1000, 300 }, { 3000, 1200, 300, 50 },
      { 4000, 1200, 400, 100 }, { 4000, 1200, 400, 100 },
      { 4000, 1200, 400, 100 }                      };

  /**
   * Five rows of three scores, each descending.
   */
  public static final short[][] unlockScores = { { 6000, 4500, 3000 },
      { 8000, 7000, 6000 }, { 6000, 5000, 4000 }, { 8000, 7000, 6000 },
      { 400, 350, 300 }                             };

  /**
   * Five rows with eight entries each.
   */
  public static final byte[][] digitCounts      = { { 1, 1, 1, 1, 1, 1, 1, 1 },
      { 2, 1, 2, 1, 2, 1, 2, 1 }, { 3, 3, 3, 2, 3, 1, 3, 2 },
      { 3, 3, 3, 3, 4, 1, 4, 2 }, { 4, 4, 4, 4, 5, 1, 5, 2 } };

  /**
   * Eleven rows, the same count as attackTable and menuFrameTable; the first five share the prefix
   * 0, 1, 2 and differ only in their last entry.
   */
  public static final byte[][] messageTable     = { { 0, 1, 2, 4 }, { 0, 1, 2, 3 },
      { 0, 1, 2, 7 }, { 0, 1, 2, 6 }, { 0, 1, 2, 5 }, { 9 }, { 10 }, { 11 },
      { 12 }, { 13 }, { 14 }                        };

  // the row of the menu label strip (menu_10, menu_20) for each menu entry and menu style
  public static final byte[][] menuFrameTable   = { { 0, 0 }, { 1, 0 }, { 2, 0 },
      { 3, 0 }, { 4, 1 }, { 5, 2 }, { 6, 0 }, { 7, 3 }, { 8, 0 }, { 9, 0 }, { 10, 0 } };

  /**
   * Fifteen entries, equal to the first fifteen spriteIds.
   */
  public static final int[]    trackFiles       = { 0, 2, 3, 4, 5, 6, 7, 8, 9,
      10, 11, 12, 13, 14, 15                        };

}
