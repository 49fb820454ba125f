/*
 * Holds one mutable static orientation value, starting at 0, shared across the program.
 */
package app.dranovo;

public class SharedState {

    public static int orientation = 0;

}
