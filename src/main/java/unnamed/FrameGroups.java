/*
 * A shared table of five language codes, inherited by every implementing class.
 */
package unnamed;

public interface FrameGroups {

    public static final String[] LANGUAGES = new String[]{"en", "fr", "de", "it", "es"};
}
