/**
 * Mutable holder through which get_Number passes back the unread text.
 */
class StringObj
{
  public String s;
}
