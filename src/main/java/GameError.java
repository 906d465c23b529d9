/**
 * Unchecked Error subclass for game failures, with or without a message.
 */
public class GameError extends Error {
   public GameError() {
   }

   public GameError(String message) {
      super(message);
   }
}
