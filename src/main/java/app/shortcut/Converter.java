/*
 * One-method function from S to T, used as an Intent-to-Boolean filter.
 */
package app.shortcut;

@FunctionalInterface
public interface Converter<S, T> {
    T apply(S s);
}
