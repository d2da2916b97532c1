package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResponse;
import com.pelvaro.client.Receiver.ui.elements.IElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A prompt response which holds a list of {@link IElement}.
 */
public final class ElementCollector extends PromptResponse {

    /**
     * The list of elements.
     */
    private final List elements;

    /**
     * The constructor.
     */
    public ElementCollector() {
        // The list starts empty and grows only through addElement.
        elements = new ArrayList();
    }

    /**
     * Adds an element to the element collector. This method is synchronized.
     *
     * @param element   The element to be added.
     */
    public synchronized void addElement(IElement element) {
        elements.add(element);
    }

    /**
     * Gets the list of added elements. This method is synchronized.
     *
     * @return  The list of added {@link IElement} instances.
     */
    public synchronized List getElements() {
        // Returns the live list, not a copy, so callers iterating it are outside this lock.
        return elements;
    }
}
