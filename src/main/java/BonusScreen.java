/**
 * The screen behind location 0 of the casino floor (mode 5): the same shared table screen as
 * ResultScreen, with its phase kept in splitFlag. No rules of its game are known either.
 */
final class BonusScreen extends ResultScreen {
    BonusScreen() {
        this.splitFlag = -1;
    }

    public final void onKey(int key) {
        this.splitFlag = this.phaseKey(this.splitFlag, key);
    }

    public final void onExit() {
        this.splitFlag = this.drawPhase(this.splitFlag);
    }
}
