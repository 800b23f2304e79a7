/**
 * The screen behind location 4 of the casino floor (mode 4). The rules of its game are not known,
 * so it offers what every table screen shares: the loader, the backdrop with the balances, the
 * in-game menu (whose leave item returns to the floor) and the status panel. resultPhase holds the
 * phase: -1 loading, 0 at the table, 29 in the in-game menu.
 */
class ResultScreen extends BlackjackScreen {
    ResultScreen() {
        this.resultPhase = -1;
        this.setScreen(0);
    }

    public void onKey(int key) {
        this.resultPhase = this.phaseKey(this.resultPhase, key);
    }

    public void onExit() {
        this.resultPhase = this.drawPhase(this.resultPhase);
    }

    // Handles a key in phase and returns the phase that follows.
    final int phaseKey(int phase, int key) {
        if (phase == 29) {
            // While the in-game menu is open, keys go to it. A resume request returns to the phase
            // saved on opening.
            CasinoGame.handleMenuKey(key);
            if (GameCanvas.resumeRequested) {
                CasinoGame.inGameMenu = 0;
                return CasinoGame.menuReturnPhase;
            }
        } else if (phase == 0 && key == 11) {
            BlackjackScreen.openInGameMenu();
            // Phase 0 is saved so that resuming from the menu lands back at the table.
            CasinoGame.menuReturnPhase = phase;
            return 29;
        } else if (phase == 0 && key == 18) {
            // The market's back key restores this phase.
            BlackjackScreen.marketReturnPhase = phase;
            CasinoGame.openMarket();
        }
        return phase;
    }

    // Draws one frame of phase and returns the phase that follows.
    final int drawPhase(int phase) {
        if (phase == -1) {
            BlackjackScreen.updateScreen();
            // The loader runs until BlackjackScreen.subStep reaches 3, then the table phase 0
            // begins.
            return BlackjackScreen.subStep == 3 ? 0 : -1;
        }
        if (phase == 29) {
            CasinoGame.drawMenu();
            return phase;
        }
        GameCanvas.graphics.drawImage(CasinoGame.offscreen, 0, 0, 20);
        BlackjackScreen.drawBalance();
        // Set on every frame, since drawSoftkeys resets the labels. -1 is the in-game menu label.
        GameCanvas.rightSoftkey = -1;
        return phase;
    }
}
