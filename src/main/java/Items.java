/**
 * The languages of the game: the text id of each one's name in the language menu, and its short
 * name in the options. Language i uses string table 170 + i.
 */
final class Items {
    /**
     * Index i of both arrays describes the same language, so the two arrays must stay in step.
     */
    static int[] languageIds = new int[]{292, 291};
    static String[] languageNames = new String[]{"EN", "DE"};
}
