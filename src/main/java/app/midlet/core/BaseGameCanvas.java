/*
 * Abstract canvas base. Subclasses supply newGame, start and stop, while this class sends key -12
 * back to the menu. It also wraps the platform's melody, tone, vibrator and light calls behind the
 * owning midlet's soundOn and vibrationOn flags.
 */
package app.midlet.core;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;

public abstract class BaseGameCanvas extends Canvas {
    public BaseMidlet game;
    Melody currentMelody;

    public abstract void newGame(MenuCarousel menuCarousel);

    public abstract void start();

    public abstract void stop();

    public int getScore() {
        return 0;
    }

    public BaseGameCanvas(BaseMidlet mid) {
        game = mid;
    }

    public void keyPressed(int keyCode) {
        // Key -12 goes back to the menu.
        if (keyCode == -12) {
            game.switchState(BaseMidlet.STATE_MENU);
        }
    }

    /**
     * Melody.stop is static, so it stops whatever is playing. currentMelody only records that some
     * melody was started.
     */
    public void stopMelody() {
        if (currentMelody != null) {
            Melody.stop();
        }
    }

    public void playMelody(Melody melody) {
        if (!game.soundOn) {
            return;
        }
        // Failures from stopping or playing are swallowed, so a melody that cannot play leaves the
        // game silent instead of throwing.
        try {
            if (currentMelody != null) {
                Melody.stop();
            }
            currentMelody = melody;
            melody.play();
        } catch (Exception exception) {
        }
    }

    public void vibrate(int duration) {
        if (game.vibrationOn) {
            Vibrator.triggerVibrator(duration);
        }
    }

    public void playTone(int frequency, int duration) {
        if (game.soundOn) {
            Sound.playTone(frequency, duration);
        }
    }

    public void setLight(boolean on) {
        if (on) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }
}
