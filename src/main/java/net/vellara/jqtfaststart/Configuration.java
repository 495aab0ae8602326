/*
 * Holds process-wide option flags (debugging, help, list, sample) and a sample limit in one shared
 * instance that is created lazily. Callers set the values through setters and read them back
 * through getters. Every flag starts false and the limit starts at 0.
 */
package net.vellara.jqtfaststart;

public class Configuration {

    private static Configuration instance;

    private Configuration() {}

    /**
     * Gets the single instance of Configuration.
     *
     * @return single instance of Configuration
     */
    public static Configuration getInstance() {
        // The object is built on the first call, and every later call returns that same object, so
        // a value set anywhere is seen by all callers.
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    private boolean debugging = false;

    private boolean help = false;

    private boolean list = false;

    private boolean sample = false;

    private int sampleLimit = 0;

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    public boolean isHelp() {
        return help;
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

}
