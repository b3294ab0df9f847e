/**
 * Per-flake state: DrawSnow erases oldx,oldy then draws x,y each frame.
 */
public class Snowfake 
{
    //Координаты текущие
    public int x = 0;
    public int y = 0;
    //Координаты старые
    public int oldx = 0;
    public int oldy = 0;
    //Сколько кадров снежинка стоит на месте
    public int istopped = 0;
    public int r = 1;
}
