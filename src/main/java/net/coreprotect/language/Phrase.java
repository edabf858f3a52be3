package net.coreprotect.language;

/** English texts of every message; {0}, {1}, ... are filled by build. */
public enum Phrase {
    DATABASE_BUSY("The database is busy. Please try again in a moment."),
    DATABASE_UNAVAILABLE("Unable to start the database: {0}"),
    COMMAND_THROTTLED("Please wait for your last lookup to finish."),
    COMMAND_USAGE("Usage: /{0} lookup <user>"),
    MISSING_USER("Please specify a user to look up."),
    INVALID_USERNAME("\"{0}\" is not a valid user name."),
    NO_RESULTS("No results found for {0}."),
    VERSION_REQUIRED("{0} {1} or higher is required."),
    VERSION_INCOMPATIBLE("{0} {1} is not supported."),
    INVALID_BRANCH_1("Invalid plugin build: plugin.yml names no branch."),
    INVALID_BRANCH_2("Please download an official HyperProtect release."),
    INVALID_BRANCH_3("To run your own build, build it with Maven, which fills in the branch."),
    DEBUG_TIMING("{0} took {1} ms."),
    DEBUG_TIMING_INSPECT("Inspect");

    private final String text;

    Phrase(String text) {
        this.text = text;
    }

    public static String build(Phrase phrase, String... params) {
        String output = phrase.text;
        for (int i = 0; i < params.length; i++) {
            output = output.replace("{" + i + "}", params[i]);
        }
        return output;
    }
}
