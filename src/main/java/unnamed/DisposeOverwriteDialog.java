/*
 * Closes any open overwrite window on the event thread and clears the owner's frame reference.
 */
package unnamed;

class DisposeOverwriteDialog implements Runnable {
   final FileNameCreator owner;

   DisposeOverwriteDialog(FileNameCreator owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      if (owner.frame != null) {
         owner.frame.dispose();
         owner.frame = null;
      }
   }
}
