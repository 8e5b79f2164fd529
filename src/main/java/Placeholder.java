/**
 * A final class with no members beyond a package-private, empty constructor.
 */
public final class Placeholder {
	Placeholder() {
	}
}
