package app.midlet.core;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;

import app.core.GameBase;

public abstract class BaseGameCanvas extends Canvas {
    public BaseMidlet game;
    Melody currentMelody;

    public abstract void setMenu(MenuCarousel menuCarousel);

    public abstract void update();

    public abstract void setup();

    public int getMode() {
        return 0;
    }

    public BaseGameCanvas(BaseMidlet mid) {
        game = mid;
    }

    public void keyPressed(int i) {
        // Key -12 goes back to state 1.
        if (i == -12) {
            game.switchState(1);
        }
    }

    public void stopMelody() {
        // Melody.stop() is static, so whatever is playing stops, but only once something was
        // played here.
        if (currentMelody != null) {
            Melody.stop();
        }
    }

    public void playMelody(Melody melody) {
        // Sound off means nothing plays and the current melody stays unchanged.
        if (!((GameBase) game).soundOn) {
            return;
        }
        try {
            if (currentMelody != null) {
                Melody.stop();
            }
            currentMelody = melody;
            melody.play();
        } catch (Exception exception) {
        }
    }

    public void vibrate(int i) {
        if (!((GameBase) game).vibrationOn) {
            return;
        } else {
            Vibrator.triggerVibrator(i);
            return;
        }
    }

    public void playTone(int i, int j) {
        if (!((GameBase) game).soundOn) {
            return;
        } else {
            Sound.playTone(i, j);
            return;
        }
    }

    public void setLight(boolean flag) {
        if (flag) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }
}
