/*
 * Holds a fixed set of long key constants, each set once from ComposeUtils.packIntPair when the
 * class is first initialized, plus a plain equality test for comparing them. The static block runs
 * a long fixed sequence of packIntPair and Utils.packKeys calls, and only some packIntPair results
 * are kept in fields. Callers compare an incoming long against these fields with isEqual.
 */
package keys;

import app.common.Utils;
import app.geo.install.ComposeUtils;

/**
 * Abstract with only static members, so it is used through the class name and never instantiated
 * directly.
 */
public abstract class KeyCodes {
   
   /**
    * The only int constant and the only one given as a literal; every other constant is a long
    * computed at class initialization.
    */
   public static final int KEY_UNKNOWN        = 0x00000000;
   /**
    * Blank finals: Java requires each to be assigned exactly once in the static block below, and
    * reading any of them first forces that block to run.
    */
   public static final long KEY_BACK;
   public static final long KEY_DPAD_UP;
   public static final long KEY_DPAD_DOWN;
   public static final long KEY_DPAD_LEFT;
   public static final long KEY_DPAD_RIGHT;
   public static final long KEY_DPAD_CENTER;
   public static final long KEY_TAB;
   public static final long KEY_SPACE;
   public static final long KEY_ENTER;
   public static final long KEY_ESCAPE;
   public static final long KEY_MENU;
   public static final long KEY_PAGE_UP;
   public static final long KEY_PAGE_DOWN;
   public static final long KEY_NUMPAD_ENTER;
   
   // Calls whose result is not stored still run, in this order.
   static {
      // If any of these calls throws, class initialization fails with ExceptionInInitializerError
      // and every later use of KeyCodes fails too.
      ComposeUtils.packIntPair(0);
      ComposeUtils.packIntPair(1);
      ComposeUtils.packIntPair(2);
      ComposeUtils.packIntPair(3);
      KEY_BACK = ComposeUtils.packIntPair(4);
      // Utils.packKeys takes five ints at a time; its results are never stored, so no field
      // depends on them.
      Utils.packKeys(259, 260, 261, 262, 263);
      Utils.packKeys(280, 281, 282, 283, 5);
      ComposeUtils.packIntPair(6);
      KEY_DPAD_UP = ComposeUtils.packIntPair(19);
      KEY_DPAD_DOWN = ComposeUtils.packIntPair(20);
      KEY_DPAD_LEFT = ComposeUtils.packIntPair(21);
      KEY_DPAD_RIGHT = ComposeUtils.packIntPair(22);
      KEY_DPAD_CENTER = ComposeUtils.packIntPair(23);
      Utils.packKeys(268, 269, 270, 271, 24);
      Utils.packKeys(25, 26, 27, 28, 7);
      Utils.packKeys(8, 9, 10, 11, 12);
      Utils.packKeys(13, 14, 15, 16, 81);
      Utils.packKeys(69, 17, 70, 18, 29);
      Utils.packKeys(30, 31, 32, 33, 34);
      Utils.packKeys(35, 36, 37, 38, 39);
      Utils.packKeys(40, 41, 42, 43, 44);
      Utils.packKeys(45, 46, 47, 48, 49);
      Utils.packKeys(50, 51, 52, 53, 54);
      Utils.packKeys(55, 56, 57, 58, 59);
      ComposeUtils.packIntPair(60);
      KEY_TAB = ComposeUtils.packIntPair(61);
      KEY_SPACE = ComposeUtils.packIntPair(62);
      ComposeUtils.packIntPair(63);
      ComposeUtils.packIntPair(64);
      ComposeUtils.packIntPair(65);
      KEY_ENTER = ComposeUtils.packIntPair(66);
      ComposeUtils.packIntPair(67);
      ComposeUtils.packIntPair(112);
      // Arguments are not in ascending order here: 112 is passed before 111, and KEY_ESCAPE
      // receives only the result of the 111 call.
      KEY_ESCAPE = ComposeUtils.packIntPair(111);
      Utils.packKeys(113, 114, 115, 116, 117);
      Utils.packKeys(118, 119, 120, 121, 122);
      Utils.packKeys(123, 124, 277, 278, 279);
      Utils.packKeys(68, 71, 72, 76, 73);
      Utils.packKeys(74, 75, 77, 78, 79);
      ComposeUtils.packIntPair(80);
      KEY_MENU = ComposeUtils.packIntPair(82);
      ComposeUtils.packIntPair(83);
      ComposeUtils.packIntPair(84);
      KEY_PAGE_UP = ComposeUtils.packIntPair(92);
      KEY_PAGE_DOWN = ComposeUtils.packIntPair(93);
      Utils.packKeys(94, 95, 96, 97, 98);
      Utils.packKeys(99, 100, 101, 102, 103);
      Utils.packKeys(104, 105, 106, 107, 108);
      Utils.packKeys(109, 110, 188, 189, 190);
      Utils.packKeys(191, 192, 193, 194, 195);
      Utils.packKeys(196, 197, 198, 199, 200);
      Utils.packKeys(201, 202, 203, 125, 131);
      Utils.packKeys(132, 133, 134, 135, 136);
      Utils.packKeys(137, 138, 139, 140, 141);
      Utils.packKeys(142, 143, 144, 145, 146);
      Utils.packKeys(147, 148, 149, 150, 151);
      Utils.packKeys(152, 153, 154, 155, 156);
      ComposeUtils.packIntPair(157);
      ComposeUtils.packIntPair(158);
      ComposeUtils.packIntPair(159);
      // KEY_ENTER and KEY_NUMPAD_ENTER come from separate calls, with 66 and 160.
      KEY_NUMPAD_ENTER = ComposeUtils.packIntPair(160);
      Utils.packKeys(161, 162, 163, 126, 127);
      Utils.packKeys(85, 86, 130, 87, 88);
      Utils.packKeys(89, 90, 128, 222, 129);
      Utils.packKeys(226, 272, 273, 274, 275);
      Utils.packKeys(91, 164, 165, 166, 167);
      Utils.packKeys(168, 169, 170, 171, 172);
      Utils.packKeys(173, 174, 175, 176, 177);
      Utils.packKeys(178, 179, 180, 181, 182);
      Utils.packKeys(183, 184, 185, 186, 187);
      Utils.packKeys(204, 205, 206, 207, 208);
      Utils.packKeys(209, 210, 211, 212, 213);
      Utils.packKeys(214, 215, 216, 217, 218);
      Utils.packKeys(219, 220, 221, 223, 224);
      Utils.packKeys(276, 225, 229, 230, 231);
      Utils.packKeys(232, 233, 234, 235, 236);
      Utils.packKeys(237, 238, 239, 240, 241);
      Utils.packKeys(242, 243, 244, 245, 246);
      Utils.packKeys(247, 248, 249, 250, 251);
      Utils.packKeys(252, 253, 254, 255, 256);
      Utils.packKeys(257, 258, 264, 265, 266);
      Utils.packKeys(267, 284, 285, 286, 287);
      // Last call of the sequence; after it returns every long field has been assigned.
      ComposeUtils.packIntPair(288);
   }
   
   /**
    * Plain primitive comparison: two values match only when all 64 bits are equal, so
    * isEqual(KEY_TAB, KEY_TAB) is true whatever packIntPair returned.
    */
   public static final boolean isEqual(final long a, final long b) {
      return a == b;
   }
}
