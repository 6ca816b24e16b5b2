/**
 * Screen layout of the contestants' strip at the bottom of the game board:
 * avatars, money plates, money and the turn marker.
 */
final class Layout
{
    // Top of the 30 pixel strip; it ends where the answer timer bar starts (y 142)
    static int hudTop = 112;

    // Anchor line of the avatars, money plates and money text inside the strip
    static int hudTextY = 130;
}
