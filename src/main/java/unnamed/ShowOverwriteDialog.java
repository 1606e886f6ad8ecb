/*
 * Opens the overwrite question window by calling showDialog on the event thread.
 */
package unnamed;

class ShowOverwriteDialog implements Runnable {
   final FileNameCreator owner;

   ShowOverwriteDialog(FileNameCreator owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.showDialog();
   }
}
