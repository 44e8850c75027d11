/*
 * Declares an empty class with no fields or methods.
 */
package cat.amb.parcandride.services;

public class ErrorService {
}
