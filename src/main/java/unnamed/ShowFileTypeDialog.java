/*
 * Opens the file type window by calling showDialog on the event thread.
 */
package unnamed;

class ShowFileTypeDialog implements Runnable {
   final FileTypeAsker owner;

   ShowFileTypeDialog(FileTypeAsker owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.showDialog();
   }
}
