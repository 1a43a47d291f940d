/*
 * Interpolates a value of type T between start and end for a fraction.
 */
package app.core;

public interface Evaluator<T> {
    T evaluate(float fraction, T startValue, T endValue);
}
