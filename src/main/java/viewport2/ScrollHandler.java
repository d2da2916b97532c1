package viewport2;

/**
 * Moves the viewport for scroll input.
 */
public interface ScrollHandler
{
	void scroll(float distanceX, float distanceY);
}
