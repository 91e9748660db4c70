package app.runtime;

/**
 * A list node holding two character codes.
 */
public class ArgNode {
    public int first;
    public int second;
    public ArgNode next;
}
