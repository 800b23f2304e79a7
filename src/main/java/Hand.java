/**
 * One seat at a card table: its cards as dealt, sorted, shown and ranked, its player and, at the
 * poker table, its betting state.
 */
final class Hand {
    /**
     * Seven slots; the draw-poker table uses the first five.
     */
    int[] dealtCards = new int[7];
    int[] sortedCards = new int[7];
    // The face-up cards 2..5 of the deal.
    int[] upCards = new int[4];
    // evaluateHand writes the ranked cards here, or to rankedCards at the draw-poker table.
    int[] bestCards = new int[7];
    int[] rankedCards = new int[7];
    int characterId;
    int playStyle;
    int handRank;
    boolean folded;
    long totalStake;
    int actionCount;
    int seatOrder;
    int canCheck;
    int canCall;
    int canRaise;
    int foldable;
    long bet;
    int strategy;
}
