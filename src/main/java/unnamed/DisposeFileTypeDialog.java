/*
 * Closes the file type window on the event thread and clears its frame reference.
 */
package unnamed;

class DisposeFileTypeDialog implements Runnable {
   final FileTypeAsker owner;

   DisposeFileTypeDialog(FileTypeAsker owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.frame.dispose();
      owner.frame = null;
   }
}
