/*
 * Field-name constants for up to three phone numbers and three emails; index i of each value array
 * matches index i of its type array.
 */
package jaltetix.phone.utils;

public final class ContactFieldNames {
    public static final String[] phoneNumbers = {"phone", "secondary_phone", "tertiary_phone"};
    public static final String[] phoneTypes = {"phone_type", "secondary_phone_type", "tertiary_phone_type"};
    public static final String[] emails = {"email", "secondary_email", "tertiary_email"};
    public static final String[] emailTypes = {"email_type", "secondary_email_type", "tertiary_email_type"};
}
