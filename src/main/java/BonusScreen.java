/**
 * The screen behind location 0 of the casino floor (mode 5): the same shared table screen as
 * ResultScreen, with its phase kept in bonusPhase. No rules of its game are known either.
 */
final class BonusScreen extends ResultScreen {
    /**
     * Starts at -1 so that the first frames run the shared loader, as ResultScreen does.
     */
    BonusScreen() {
        this.bonusPhase = -1;
    }

    public final void onKey(int key) {
        // Uses the shared phase logic on bonusPhase instead of resultPhase.
        this.bonusPhase = this.phaseKey(this.bonusPhase, key);
    }

    public final void onExit() {
        this.bonusPhase = this.drawPhase(this.bonusPhase);
    }
}
