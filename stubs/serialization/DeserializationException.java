// Replacement for the outside serialization package's exception, which no registry serves:
// thrown when stored data does not decode to a model object.
package serialization;

public class DeserializationException extends RuntimeException {
  public DeserializationException(String message) {
    super(message);
  }
}
