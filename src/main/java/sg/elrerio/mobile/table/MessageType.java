/*
 * Two message directions, incoming and outgoing, as a plain enum without fields.
 */
package sg.elrerio.mobile.table;

public enum MessageType {
    INCOMING_MSG,
    OUTGOING_MSG
}
