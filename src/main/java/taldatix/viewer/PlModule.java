package taldatix.viewer;

/**
 Helpers for the options a module is given on its modules.conf line.
 */
public class PlModule {
    /**
     * True when the option is among the args.
     */
    public static boolean getOption(String[] args, String option) {
        for (int i = 0; i < args.length; i++)
            if (args[i].equals(option))
                return true;

        return false;
    }

    /**
     * True when the option is followed by a value. The buffer then holds that value alone, so one
     * buffer can be reused for several options.
     */
    public static boolean getOption(String[] args, String option, StringBuffer value) {
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equals(option)) {
                value.setLength(0);
                value.append(args[i + 1]);
                return true;
            }

        return false;
    }
}
