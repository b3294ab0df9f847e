/*
 * Draws an animated snow scene with a clock and countdown on a full-screen canvas. The constructor
 * starts the music, paints a fixed backdrop of black sky, a pale ground strip, two images and a
 * greeting into the off-screen image M, and then starts a thread whose loop asks for a repaint
 * about every 10 ms. Each paint moves the snowflakes by drawing straight into M, then copies M to
 * the screen and adds the text on top. Flakes move only onto pure black pixels of M, so the
 * backdrop, settled flakes and pointer strokes all act as obstacles where snow piles up.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Outdoors extends Canvas implements Runnable 
{
        public boolean draw = true;
        public int prevx, prevy;
        public boolean sensorDrag = false;
        public boolean isSensored = false;
        /**
         * Scratch buffer for getRGB, and point reads only its first element.
         */
        public int[] color = new int[100];
        public final int MAXP = 100;
        public Snowfake[] snow = new Snowfake[MAXP];
        Random rnd;
        /**
         * M is both the picture shown and the collision map that point probes. It is static, so
         * all instances share it.
         */
        public static Image M;
        public  Graphics G;
        public boolean isstarted = false;
        Music m;
        
    public Outdoors()
    {
        m = new Music();
        setFullScreenMode(true);
        rnd = new Random();
        // The size is read once here to build the backdrop. run re-reads w and h later, but M
        // keeps this size.
        w = getWidth();
        h = getHeight();
        System.out.println(w+"x"+h);
        for(int i=0;i<snow.length;i++)
        {
            snow[i] = new Snowfake();
            // Starting flakes stay above the ground line. For h=320, h/6*5 is 265, so y falls
            // between 0 and 264.
            snow[i].x = Math.abs(rnd.nextInt()%w);
            snow[i].y = Math.abs(rnd.nextInt()%(h/6*5));
        }
        //Поляна
        M = Image.createImage(w,h);
        G = M.getGraphics();
        G.setColor(0x000000);
        G.fillRect(0,0,w,h);
        G.setColor(0xEFEFFF);
        // Integer division can leave black rows below the strip: h=320 gives a top of 265 and a
        // height of 53, so the strip ends at row 317.
        G.fillRect(0,h/6*5, w, h/6);
        try
        {
            //Снеговик и ёлка
            G.drawImage(Image.createImage("/snowman.png"),w-68,h/6*5-55,0);
            // Anchor 0 means top-left, and the upward offsets rest the images on the ground line
            // at h/6*5.
            G.drawImage(Image.createImage("/xmastree.png"),0,(h/6*5)-65,0);
        }
        catch (IOException ex) { ex.printStackTrace();}
        System.out.println(((h/6*5) - (h - 110)));
        //Надпись
        G.setColor(0xFF0000);
        G.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        G.drawString("С Новым 2012 Годом!",
            (w - G.getFont().stringWidth("С Новым 2012 Годом!"))/2,
             ((h/6*5) - G.getFont().getHeight())/2, 0);
        //Запускаем поток отрисовки
        isstarted = true;
        // The thread starts last, once M and every flake exist, because paint reads both.
        new Thread(this).start();
    }
    
    void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) { ex.printStackTrace();}
    }
    
    /**
     * The first pass erases each flake's previous pixel and draws its current one. The second pass
     * computes the next position, so the pixels on screen trail the stored coordinates by one
     * step. A blocked flake waits 10 frames, then tries to slide diagonally right, then left, and
     * is respawned when both are taken.
     */
    void DrawSnow()
    {
        for(int i=0;i<snow.length;i++)
        {
            G.setColor(0x000000);
            G.fillRect(snow[i].oldx,snow[i].oldy,1,1);
            G.setColor(0xFFFFFF);
            G.fillRect(snow[i].x,snow[i].y,1,1);
        }
        for(int i=0;i<snow.length;i++)
        {
            snow[i].oldx = snow[i].x;
            snow[i].oldy = snow[i].y;
            int newx = snow[i].x;
            //Двигаемся по горизонтали
            newx+=rnd.nextInt()%2;
            newx+=rnd.nextInt()%2;
            //Не дадим хлопьям вылететь за границы
            if (newx < 0) newx = 0;
            if (newx >= w) newx = w-1;
            //Падаем
            int newy = snow[i].y+1;
            //Трассировка
            if (point(newx,newy) == 0x000000) {snow[i].x = newx; snow[i].y = newy;}
            else 
            {
                if (snow[i].istopped == 10)
                {
                    // point returns 0 outside M, so a diagonal move past a side edge counts as
                    // free.
                    if (point(snow[i].x+1,snow[i].y+1) == 0x000000)
                    {
                        snow[i].x++;
                        snow[i].y++;
                        snow[i].istopped = 0;
                    }
                    else if (point(snow[i].x-1,snow[i].y+1) == 0x000000)
                    {
                        snow[i].x--;
                        snow[i].y++;
                        snow[i].istopped = 0;
                    }
                    else
                    {
                    //Сбрасываем снежинку
                    newParticle(i);
                    }
                }
                else snow[i].istopped++;
            }
            // Below the image point reads as free, so a flake keeps falling until y exceeds h and
            // is respawned.
            if(snow[i].y > h)newParticle(i);
        }
        // The bar appears after the first press outside it sets isSensored. The red left half
        // selects drawing and the black right half selects erasing, and a triple green outline
        // marks the chosen mode. Because it is drawn into M, it also stops snow.
        if (isSensored)
        {
            G.setColor(0xFF0000);
            G.fillRect(w - 60, h/20*19, 30, h/20);
            G.setColor(0);
            G.fillRect(w - 30, h/20*19, 30, h/20);
            G.setColor(0x00ff00);
            if (draw)
            {
                G.drawRect(w - 60, h/20*19, 30, h/20);
                G.drawRect(w - 59, h/20*19+1, 28, h/20-2);
                G.drawRect(w - 58, h/20*19+2, 26, h/20-4);
            }
            else
            {
                G.drawRect(w - 30, h/20*19, 30, h/20);
                G.drawRect(w - 29, h/20*19+1, 28, h/20-2);
                G.drawRect(w - 28, h/20*19+2, 26, h/20-4);
            }
            G.setColor(0xdfdfff);
            G.drawRect(w - 60, h/20*19, 60+1, h/20+1);
        }
    }
    /**
     * The flake's last white pixel is not erased and stays in M as part of the pile. oldx and oldy
     * of 0 make the next pass blacken pixel (0,0).
     */
    void newParticle(int i)
    {
        snow[i] = new Snowfake();
        snow[i].x = Math.abs(rnd.nextInt()%w);
        snow[i].y = 1;
        snow[i].oldx = 0;
        snow[i].oldy = 0;
        snow[i].istopped = 0;
    }
    void getColor(int x, int y) {try {M.getRGB(color,0,2,x,y,1,1);} catch (IllegalArgumentException ex){ex.printStackTrace();}}
    /**
     * Masks off alpha to give plain RGB. An out-of-range coordinate makes getRGB throw, and 0 is
     * returned, which callers treat as free black space.
     */
    int point(int x, int y)
    {
        try
        {
            M.getRGB(color,0,2,x,y,1,1);
        }
        catch (IllegalArgumentException ex) {return 0;}
        return color[0] & 0x0FFFFFF;
    }
    public void gradient(int r1, int g1, int b1, int r2, int g2, int b2, int x, int y, int w, int h, boolean hor, Graphics G)
    {
        if (hor && w!=0)
            for(int x1=x;x1<x+w;x1++)
            {
                int r = ((r2-r1)/(w)*(x1-x));
                int g = ((g2-g1)/w*(x1-x));
                int b = ((b2-b1)/w*(x1-x));
                G.setColor(r,g,b);
                G.drawLine(x1,y,x1,y+h);
            }
        if (!hor)
            for(int y1=y;y1<y+h;y1++)
            {
                int r = (r2-r1)/w*(y1-y);
                int g = (g2-g1)/w*(y1-y);
                int b = (b2-b1)/w*(y1-y);
                G.setColor(r,g,b);
                G.drawLine(x,y1,x+w,y1);
            }
    }
    /**
     * Re-reads the size each pass and repaints about every 10 ms, until Main clears isstarted at
     * destroy.
     */
    public void run()
    {
        while(isstarted)
        {
            w = getWidth();
            h = getHeight();
            repaint();
            sleep(10);
        }
    }
    int w,h;
    /**
     * The button row is y > h/20*19, so for h=320 that is y > 304. x strictly between w-60 and
     * w-30 selects drawing, and x of w-30 or more selects erasing. Any other press starts a stroke
     * at the press point.
     */
    protected void pointerPressed(int x,int y)
    {
        //Если тыкнули в красненькую кнопку
        if (x>w-60 && x<w-30 && y > h/20*19)
        draw = true;
        //Если в черненькую
        else if (x>=w-30 && y > h/20*19)
        draw = false;
        //Если влезли на игровое поле, то рисуем.
        else
        {
            isSensored = true;
            sensorDrag = true;
            prevx = x;
            prevy = y;
        }
    }
    /**
     * Strokes go straight into M. Red strokes of diameter 4 become obstacles, and black strokes of
     * diameter 10 clear snow and free that space again.
     */
    protected void pointerDragged(int x,int y)
    {
        if (sensorDrag)
        if (draw)
        {
            drawline(prevx,prevy,x,y,4,0xff0000);
            prevx = x;
            prevy = y;
        }
        else
        {
            drawline(prevx,prevy,x,y,10,0x000000);
            prevx = x;
            prevy = y;
        }
    }
    /**
     * When x differs, one disc is stamped per column, with y interpolated by integer division.
     * From (0,0) to (3,6) the centres are (0,0), (1,2), (2,4) and (3,6). Otherwise |y2-y1| discs
     * run from y1 and stop short of y2, so equal points stamp nothing.
     */
    void drawline(int x1, int y1, int x2, int y2, int r, int color)
    {
        if (x1!=x2)
        {
            int n = Math.abs(x2-x1)+1;
            int dx;
            if (x2>x1) dx = 1; else dx = -1;
            int x = x1;
            G.setColor(color);
            for(int i=1;i<=n;i++)
            {
                int y = y1 + (y2-y1)*(x-x1)/(x2-x1);
                G.fillArc(x-r/2,y-r/2,r,r,0,360);
                x+=dx;
            }
        }
        else
        {
            int n = Math.abs((y2-y1));
            int dy;
            if (y2>y1) dy = 1; else dy = -1;
            int x = x1;
            int y = y1;
            G.setColor(color);
            for(int i=1;i<=n;i++)
            {
                G.fillArc(x-r/2,y-r/2,r,r,0,360);
                y+=dy;
            }
        }
    }
    protected void pointerReleased(int x, int y)
    {
        // Later drags draw nothing until a new press sets a start point.
        sensorDrag = false;
    }
    protected void keyPressed(int keycode)
    {
        // Only the 0 key is handled, and it toggles the music.
        if (keycode == Canvas.KEY_NUM0) m.pauseplay();
    }
    /**
     * Snow is advanced in M before the copy, and the text is drawn only on the screen Graphics, so
     * text never enters M and never blocks flakes.
     */
    protected void paint(Graphics g)
    {
        //Рисуем снег
        DrawSnow();
        //Возвращаем биткарту
        g.drawImage(M, 0, 0, Graphics.TOP | Graphics.LEFT);
        Calendar c = Calendar.getInstance();
        Calendar ny = Calendar.getInstance();
        ny.set(Calendar.DAY_OF_MONTH, 1);
        ny.set(Calendar.MONTH, Calendar.JANUARY);
        ny.set(Calendar.YEAR,2012);
        ny.set(Calendar.HOUR_OF_DAY, 0);
        ny.set(Calendar.MINUTE, 0);
        ny.set(Calendar.SECOND, 0);
        // ny starts as the current time with its date and time fields overwritten, so the
        // millisecond parts match and sec is whole seconds to the target midnight. It stays
        // positive while the target lies ahead.
        int sec = (int)((ny.getTime().getTime() - c.getTime().getTime()) / 1000);
        // Each field is padded to two digits, so 7 becomes "07".
        String curr = c.get(Calendar.HOUR_OF_DAY)<10 ? "0"+c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR_OF_DAY)+"";
        curr += ":";
        curr += c.get(Calendar.MINUTE)<10 ? "0"+c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE)+"";
        curr += ":";
        curr += c.get(Calendar.SECOND)<10 ? "0"+c.get(Calendar.SECOND) : c.get(Calendar.SECOND)+"";
        if (sec > 0)
        {
            int s = sec % 60;
            int m = ((sec-s)/60) % 60;
            // Worked example: sec=3725 gives s=5, m=2, h=1, shown as 01:02:05. Whole days count as
            // 24 hours each.
            int h = (sec - s - m)/3600;
            g.setColor(0xffffff);
            String nyt = h < 10 ? "0"+h : h+"";
            nyt += ":";
            nyt += m < 10 ? "0"+m : m+"";
            nyt += ":";
            nyt += s < 10 ? "0"+s : s+"";
            // The countdown turns red in the last hour, when h is 0.
            if (h >= 1) g.setColor (0xffffff); else g.setColor(0xff0000);
            g.drawString("До НГ осталось: "+nyt, w/2, g.getFont().getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.setColor(0xff0000);
            // Shown once sec reaches 0 or below.
            g.drawString("С НОВЫМ ГОДОМ!!!", w/2, g.getFont().getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
        }
        // The current time sits on the top row, with the countdown one font height plus 4 pixels
        // below it.
        g.drawString("Сейчас: "+curr, w/2, 0, Graphics.TOP | Graphics.HCENTER);
    }
}
