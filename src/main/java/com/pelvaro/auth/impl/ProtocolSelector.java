package com.pelvaro.auth.impl;

import authservice.TokenChoice;

import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class examines a set of choices for logging on to a Citrix gateway and
 * implements the logic to decide which one of these choices should be used
 * to log on.
 */
public class ProtocolSelector {
    /**
     * Raw sets of protocol names. Lookups by contains() are exact and case-sensitive, unlike the
     * case-insensitive matching in orderChoices.
     */
    private static final Set primaryProtocols = new HashSet();
    private static final Set basicProtocols = new HashSet();
    private static final Set noPasswordProtocols = new HashSet();
    private static final Set formsProtocols = new HashSet();

    static {
        primaryProtocols.add("CustomForms");
        primaryProtocols.add("ExplicitForms");
        primaryProtocols.add("Certificate");
        basicProtocols.add("CitrixAGBasic");
        basicProtocols.add("CitrixAGBasicNoPassword");
        noPasswordProtocols.add("CitrixAGBasicNoPassword"); // Explicit Mode
        formsProtocols.add("CustomForms");
        formsProtocols.add("ExplicitForms");
    }

    /**
     * Order of preference, with the most preferred first. The entry "forms-" is not a protocol
     * name: it marks where all prefixed forms choices are inserted, sorted by name.
     */
    private static final String noPasswordPreferenceOrder[] = {   
        "Certificate",
        "CustomForms",
        "forms-",
        "ExplicitForms",
        "CitrixAGBasicNoPassword",
        "CitrixAGBasic" };

    private static final String passwordPreferenceOrder[] = {
           "Certificate",
           "CustomForms",
           "forms-",
           "ExplicitForms",
           "CitrixAGBasic",
           "CitrixAGBasicNoPassword" };

    /**
     * This is a list of choices supplied as a potential way to authenticate.
     */
    protected List choices;
    
    private final AuthManComponents preferenceSource;

    private final boolean explicitMode;
    private final boolean basicEnabled;
    private final boolean formsEnabled;
    private final boolean certificateEnabled;

    /**
     * This constructor copies the list of choices, filters them and then generates
     * a sorted list of choices that result.
     * @param preferenceSource source of the CitrixAGBasic preference
     * @param choices a list of Choice objects
     * @param explicitMode automatic operation or not.
     */
    public ProtocolSelector(AuthManComponents preferenceSource, 
            List choices, 
            boolean explicitMode,
            boolean basicEnabled,
            boolean formsEnabled,
            boolean certificateEnabled) {
        this.preferenceSource = preferenceSource;
        this.choices = new ArrayList(choices);
        this.explicitMode = explicitMode;
        this.basicEnabled = basicEnabled;
        this.formsEnabled = formsEnabled;
        this.certificateEnabled = certificateEnabled;

        AuthUtils.logDebugFormatted("ProtocolSelector: Initial choices: %s", describeChoices(this.choices));
        filterChoices();        
        AuthUtils.logDebugFormatted("ProtocolSelector: Choices after filtering: %s", describeChoices(this.choices));        
        orderChoices();
        AuthUtils.logDebugFormatted("ProtocolSelector: Choices after ordering: %s", describeChoices(this.choices));        
    }

    private static String describeChoices(List choices) {
        if (choices.size() == 0)
            return "None";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < choices.size(); i++) {
            if (i > 0)
                sb.append(", ");
            TokenChoice choice = (TokenChoice) choices.get(i);
            sb.append(choice.protocol);
        }

        return sb.toString();
    }

    /**
     * This method filters out choices from the list that are not supported
     * in the current mode or are not enabled in the SDK.
     */
    private void filterChoices() {
        for (Iterator i = choices.iterator(); i.hasNext();) {
            TokenChoice choice = (TokenChoice) i.next();
            boolean keep;
            if (explicitMode) {
                if (formsEnabled)
                    keep = isFormsCompatible(choice.protocol);
                else if (basicEnabled)
                    keep = basicProtocols.contains(choice.protocol);
                else
                    keep = noPasswordProtocols.contains(choice.protocol);
            }
            else {
                // For automated scenarios, the certificate protocol is only
                // kept when enabled; other primary protocols are kept.
                if (primaryProtocols.contains(choice.protocol)) {
                    if (choice.protocol.equals("Certificate"))
                        keep = certificateEnabled; 
                    else
                        keep = true;
                }
                else {
                    // A choice such as "Forms-Foo" is kept because the prefix test ignores case.
                    keep = isFormsProtocol(choice.protocol); // might be a form we can use
                }
            }
            if (!keep)
                i.remove();
        }
    }

    /**
     * This method extracts forms choices from a given list and sorts them by name.
     * @param originals
     * @return the list of forms choices
     */
    private static List selectFormsChoices(List originals) {
        final List list = new ArrayList();
        for (Iterator i = originals.iterator(); i.hasNext();) {
            TokenChoice choice = (TokenChoice) i.next();
            if (isFormsProtocol(choice.protocol))
                list.add(choice);
        }
        TokenChoice[] array = (TokenChoice[]) list.toArray(new TokenChoice[list.size()]);

        // Sorts forms choices by protocol name ignoring case, so "forms-a" comes before "Forms-B".
        Arrays.sort(array, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareChoices((TokenChoice) a, (TokenChoice) b);
            }

            public int compareChoices(TokenChoice a, TokenChoice b) {
                return a.protocol.compareToIgnoreCase(b.protocol);
            }
        });

        return Arrays.asList(array);
    }

    /**
     * This method returns the ordered list of protocol names, depending on the
     * CitrixAGBasic preference: either noPasswordPreferenceOrder or
     * passwordPreferenceOrder.
     * @return ordered list of protocol names
     */
    private String[] getProtocolOrder() {
        CitrixAGBasicPreference pref = preferenceSource.getPreference();
        switch (pref) {
        case PreferCitrixAGBasicNoPassword:
            return noPasswordPreferenceOrder;
        case PreferCitrixAGBasicWithPassword:
            return passwordPreferenceOrder;
        // Any preference other than the two handled values fails the whole selector construction.
        default:
            AuthUtils.logDebugFormatted("Unhandled CitrixAGBasicPreference: %s", pref);
            throw new RuntimeException("getProtocolOrder was given an unhandled enum: " + pref);
        }
    }

    /**
     * Tests whether a protocol name is a forms name.
     * @param protocol
     * @return true if protocol is a forms protocol
     */
    public static boolean isFormsProtocol(String protocol) {
        String lower = protocol.toLowerCase(Locale.ENGLISH);
        boolean startsWith = lower.startsWith("forms-");
        return startsWith;
    }

    /**
     * Test whether a given protocol is a known forms protocol or
     * offers an additional set of forms constraints that we support.
     * @param protocol
     * @return true if protocol is a known forms protocol
     */
    private static boolean isFormsCompatible(String protocol) {
        if (formsProtocols.contains(protocol))
            return true;
        return isFormsProtocol(protocol);
    }

    /**
     * Builds a new list in preference order. A choice whose name matches no entry in the order is
     * dropped. Two choices with the same name both keep their original relative order.
     */
    private void orderChoices() {
        final List list = new ArrayList();

        String[] order = getProtocolOrder();
        
        for (int i = 0; i < order.length; i++) {
            String protocol = order[i];
            if ("forms-".equals((Object) protocol))
                list.addAll(selectFormsChoices(choices));
            else
                for (Iterator j = choices.iterator(); j.hasNext();) {
                    TokenChoice choice = (TokenChoice) j.next();
                    if (protocol.compareToIgnoreCase(choice.protocol) == 0)
                        list.add(choice);
                }
        }

        this.choices = list;
    }

    /**
     * Throws an exception if the internal list is empty. 
     */
    private void checkNotEmpty() {
        if (choices.size() == 0) {
            throw ProtocolSelector.<RuntimeException>sneakyThrow(AuthManException.noSuitableLogonProtocol());
        }
    }

    /**
     * This method throws the given exception.
     * @param exception
     */
    private void rethrowException(AuthManException exception) {
        throw ProtocolSelector.<RuntimeException>sneakyThrow(exception);
    }

    /**
     * Returns the first item in the list after it has been filtered and ordered.
     * @return the first choice in the list
     */
    public TokenChoice getSelectedProtocol() {
        checkNotEmpty();
        TokenChoice item = (TokenChoice) choices.get(0);
        return item;
    }
    
    /**
     * Rethrows the given exception; throws an AuthManException if there are
     * no choices left.
     */
    public void onProtocolFailed(AuthManException exception) {
        // rethrowException always throws, so the lines after it never run and the failed choice is
        // never removed. The empty check only turns an empty list into noSuitableLogonProtocol.
        checkNotEmpty();
        rethrowException(exception);
        choices.remove(0);
        checkNotEmpty();
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
