package to.typing.util;

/**
 * Protocol for an iOS-style Badge count UI interface
 *
 */

public interface BadgeCountInterface {

    /**
     * Receives the number the badge should show.
     */
    void updateBadge(int count);
}
