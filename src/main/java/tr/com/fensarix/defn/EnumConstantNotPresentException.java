package tr.com.fensarix.defn;

/**
 * Thrown when an application tries to access an enum constant by name
 * and the enum type contains no constant with the specified name.
 */
public class EnumConstantNotPresentException extends RuntimeException {
    /**
     * Constructs an <code>EnumConstantNotPresentException</code> for the
     * specified constant.
     */
    public EnumConstantNotPresentException(Class enumType, String constantName) {
        // Message reads "TypeName: constant", e.g. "a.Color: PURPLE"; a null enumType throws
        // NullPointerException before construction.
        super(enumType.getName() + ": " + constantName);
    }
}
