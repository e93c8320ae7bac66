/**
 * The test MIDlet: the only place that begins behind the splash. Its first start puts the guard
 * constants that the code itself declares into SplashScreen.keys and runs the post-splash start;
 * a later start (a resume) is Main's own.
 */
public class BehindSplash extends Main {
    static volatile BehindSplash instance;

    public void startApp() {
        if (instance != null) {
            super.startApp();
            return;
        }
        instance = this;
        int[] keys = SplashScreen.keys;
        keys[0] = checkKey0;
        keys[1] = checkKey1;
        keys[2] = checkKey2;
        keys[3] = checkKey3;
        keys[4] = checkKey4;
        keys[5] = checkKey5;
        keys[6] = checkKey6;
        keys[7] = checkKey7;
        keys[8] = ImageArchive.keyGuard8;
        keys[9] = ImageArchive.keyGuard9;
        keys[10] = ImageArchive.keyGuard10;
        keys[11] = ImageArchive.keyGuard11;
        keys[12] = ImageArchive.keyGuard12;
        keys[13] = ImageArchive.keyGuard13;
        keys[14] = GameCanvas.keyCheck14;
        keys[15] = GameCanvas.keyCheck15;
        keys[16] = GameCanvas.keyCheck16;
        keys[17] = GameCanvas.keyCheck17;
        keys[18] = Phone.staticInt(Phone.workerClass(), "checkKey18");
        keys[19] = Phone.staticInt(Phone.workerClass(), "checkKey19");
        runCount = 1;
        initOnce();
        startOnce();
    }
}
