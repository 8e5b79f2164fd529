/**
 * Exposes a constant array of two lowercase character name strings.
 */
interface CharacterNames {
	static final String characters[] = { "axel", "judy", };
}
