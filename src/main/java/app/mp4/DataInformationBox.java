/*
 * Container box tagged "dinf" that holds child boxes through BoxContainer.
 */
package app.mp4;

public final class DataInformationBox extends BoxContainer {
  public DataInformationBox() {
    super(new BoxHeader("dinf"));
  }
}
