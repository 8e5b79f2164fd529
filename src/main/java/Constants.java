/**
 * Declares a private boxed Integer zero and implements the LocaleTable interface.
 */
public final class Constants implements LocaleTable {

    private static final Integer ZERO = new Integer(0);

}
