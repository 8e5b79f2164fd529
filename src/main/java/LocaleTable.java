/**
 * Five locale codes with their language display names, in matching order.
 */
public abstract interface LocaleTable
{
  public static final String[] LOCALE_CODES = { "en-US", "fr-FR", "de-DE", "it-IT", "es-ES" };

  public static final String[][] LANGUAGE_NAMES = { { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" } };
}
