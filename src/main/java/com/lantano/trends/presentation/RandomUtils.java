/*
 * Picks random colour and animation resource IDs for the trends UI. Both pickers draw a number
 * from 0 to 10 inclusive and map it to one of four resources. Blue gets two of the eleven values
 * and each other colour three; the left slide likewise gets two and each other slide three. The
 * caller resolves the returned IDs, for example with ContextCompat.getColor.
 */
package com.lantano.trends.presentation;

import com.lantano.trends.R;

import java.util.Random;

public class RandomUtils
{
    private RandomUtils()
    {
    }

    public static int getRandomColor()
    {
        int colorRes;
        int randomNum = getRandomNum(0, 10);
        switch(randomNum)
        {
            default:
            case 1:
            case 5:
            case 8:
            {
                colorRes = R.color.red_trend;
                break;
            }
            case 0:
            case 4:
            {
                colorRes = R.color.blue_trend;
                break;
            }
            case 2:
            case 6:
            case 9:
            {
                colorRes = R.color.green_trend;
                break;
            }
            case 3:
            case 7:
            case 10:
            {
                colorRes = R.color.yellow_trend;
                break;
            }

        }

        return colorRes;
    }

    public static int getRandomAnim()
    {
        int anRes;
        // Same 0 to 10 draw as the colour picker, so 0 or 4 gives the left slide, and 3, 7 or 10
        // the bottom one.
        int randomNum = getRandomNum(0, 10);
        switch(randomNum)
        {
            default:
            case 0:
            case 4:
            {
                anRes = R.anim.slide_in_left;
                break;
            }
            case 1:
            case 5:
            case 8:
            {
                anRes = R.anim.slide_in_top;
                break;
            }
            case 2:
            case 6:
            case 9:
            {
                anRes = R.anim.slide_in_right;
                break;
            }
            case 3:
            case 7:
            case 10:
            {
                anRes = R.anim.slide_in_bottom;
                break;
            }

        }

        return anRes;
    }

    public static int getRandomNum(int min, int max)
    {
        // nextInt(n) returns 0 to n - 1, so the +1 and +min make the range min to max, both ends
        // included: (0, 10) gives nextInt(11), that is 0 to 10. If max is below min the bound is
        // zero or negative, and nextInt throws IllegalArgumentException.
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

}
