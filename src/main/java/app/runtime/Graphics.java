package app.runtime;

/**
 * The graphics resources that the engine holds for the program's drawing statements, which this
 * part of the program does not include.
 */
public class Graphics {
}
