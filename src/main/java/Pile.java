/*
 * Holds one pile of the solitaire table plus the shared deck and dealing state. Each pile takes
 * its capacity, starting count, hidden count and kind from its column in
 * SolitaireScreen.layoutTable. newGame shuffles the static deck, and each reset then deals
 * consecutive cards from dealIndex. Cards are stacked in cards[0..count-1] with -1 in free slots,
 * the lowest hiddenCount face down. Kind 0 shows its top card, kind 2 a fan of the last fanCount
 * cards and kind 3 a cascade; a move calls setAnimFrom on the source pile, then startAnim on the
 * destination, which slides cards from that shared point.
 */
import javax.microedition.lcdui.Graphics;

public final class Pile {

	public static SolitaireScreen table;

	public static int dealIndex = 0;

	/**
	 * Card values 0 to 51; rank is value % 13.
	 */
	public static int[] deck = new int[52];

	public static int fanCount = 0;

	/**
	 * Shared start point of a moving card, written by setAnimFrom on the source pile and read by
	 * whichever pile is animating.
	 */
	public static int animFromX,
					  animFromY;

	public static int availableHeight;

	public int capacity,
			   kind,
			   index,
			   baseX,
			   baseY;

	public int[] cards;

	public int count,
			   hiddenCount;

	public boolean selected,
				   animating;

	public int animStep,
			   savedCount;

	public Pile(int pileIndex, SolitaireScreen parent) {
		table = parent;
		index = pileIndex;
		capacity = SolitaireScreen.layoutTable[0][pileIndex];
		cards = new int[capacity];
		kind = SolitaireScreen.layoutTable[3][pileIndex];
		// Seven 20-pixel columns take 140 pixels; the rest is split into eight gaps, with the
		// remainder centring the row. With width 176: gap 4, spare 4, so column c sits at x = 6 +
		// 24c.
		int gap = (SolitaireScreen.screenWidth - 140) / 8;
		int spare = (SolitaireScreen.screenWidth - 140) - (gap << 3);
		baseX = (spare / 2) + gap + ((gap + 20) * (pileIndex % 7));
		
		// Piles above 8 move one column right, so pile 9 uses column 3.
		if (pileIndex > 8) {
			baseX += (gap + 20);
		}

		// Piles 0 to 6 sit at y 27 and piles 7 to 13 at y 2.
		baseY = 2 + (25 * (1 - (pileIndex / 7)));
		availableHeight = (SolitaireScreen.boardHeight - 2 - 22 - 2);
	}

	public final void reset() {
		hiddenCount = SolitaireScreen.layoutTable[2][index];
		count = SolitaireScreen.layoutTable[1][index];

		for (int i=0; i<cards.length; ++i) {
			if (i < count) {
				// Dealing takes cards in deck order, so piles must be reset after newGame has set
				// dealIndex to 0.
				cards[i] = deck[dealIndex];
				++dealIndex;
			} else {
				cards[i] = -1;
			}
		}
		animating = false;
		selected = false;
		animStep = 0;
	}

	public final void push(int card) {
		// No capacity check; count must be below capacity.
		cards[count] = card;
		++count;
	}

	public final boolean pop() {
		if (count > 0) {
			--count;
			cards[count] = -1;
			if (hiddenCount > 0) {
				// Once a removal leaves no face-up card, the top hidden one turns up and true is
				// returned: count 3, hidden 2 pops to count 2, hidden 1.
				if (hiddenCount >= count) {
					--hiddenCount;
					return true;
				}
			}
		}
		return false;
	}

	public final void stepAnim() {
		if (animating) {
			// animStep runs from 0 to 4; the call after reaching 4 ends the animation, so a full
			// slide takes five calls.
			if (animStep < 4) {
				++animStep;
			} else {
				animating = false;
			}
		}
	}

	public final void startAnim(boolean animate) {
		animating = true;
		if (!animate) {
			animStep = 4;
		} else {
			animStep = 0;
		}
	}

	public final void saveCount() {
		// In kind 3, cards at indices from savedCount up are painted as the moving group.
		savedCount = count;
	}

	public final int peek() {
		if (count > 0) {
			return cards[count - 1];
		}
		return -1;
	}

	public final int cardAt(int i) {
		if (i >= 0 && i < capacity) {
			return cards[i];
		}
		return -1;
	}

	private final int scaleOffset(int i) {
		// Linear share of a distance, e.g. 40 pixels at step 2 gives 20.
		return	i * animStep / 4;
	}

	// cards below hiddenCount are drawn as image 101
	private final int cardValue(int i) {
		if (count <= 0) {
			return -1;
		}
		if (i < hiddenCount) {
			return 101;
		}
		return cards[i];
	}

	private final int computeSpacing() {
		int space = 11;

		int numVisible = count - hiddenCount;
		if (numVisible >= 3) {
			// Face-up spacing shrinks to fit: with availableHeight 150, 3 hidden and 20 visible
			// cards, (150 - 6 - 33) / 18 gives 6; it never exceeds 11.
			int perCard = availableHeight - (hiddenCount << 1) - 33;
			perCard /= (numVisible - 2);

			if (perCard > 11) {
				space = 11;
			} else {
				space = perCard;
			}
		}

		return space;
	}

	public final void paint(Graphics g) {
		int beginY = 0,
		    i = 0,
		    src = 0,
			spc = 0,
		    x = 0,
			y = 0;

		switch (kind) {
		case 0:
			{
				// Piles above 8 with fewer than two cards draw image 102 at the base first.
				if (index > 8) {
					if (count < 2) {
						table.paintCard(g, baseX, baseY, 102, false);
					}
				}
				if (animating) {
					// While sliding, the card underneath is drawn in place and the top card moves
					// from the shared start point.
					if (count > 1) {
						table.paintCard(g, baseX, baseY, cardValue(count - 2), selected);
					}
					x = animFromX + scaleOffset(baseX - animFromX);
					y = animFromY + scaleOffset(baseY - animFromY);
					table.paintCard(g, x, y, cardValue(count - 1), false);
				} else {
					table.paintCard(g, baseX, baseY, cardValue(count - 1), selected);
				}
				
			}
			break;
		case 2:
			{
				x = baseX;
				y = baseY;
				for (i=0; i<fanCount; ++i) {
					table.paintCard(g, x, y, cardValue(count - fanCount + i), (selected && (i == fanCount - 1)));
					x += 10;
				}
			}
			break;
		case 3:
			{
				x = baseX;
				y = baseY;
				for (i=0; i<hiddenCount; ++i) {
					table.paintCard(g, x, y, cardValue(hiddenCount - 1), false);
					y += 2;
				}
				beginY = 0;
				spc = computeSpacing();
				src = 0;
				for (i=hiddenCount; i<count; ++i) {
					// The first moving card is placed by interpolation, and the rest keep their
					// offset y - src from it.
					if ((animating) && (i >= savedCount)) {
						if (i == savedCount) {
							src = y;
							beginY = animFromY + scaleOffset(src - animFromY);
							x = animFromX + scaleOffset(baseX - animFromX);
							table.paintCard(g, x, beginY, cardValue(i), (selected && (i == (count - 1))));
						} else {
							x = animFromX + scaleOffset(baseX - animFromX);
							table.paintCard(g, x, beginY + y - src, cardValue(i), (selected && (i == (count - 1))));
						}
					} else {
						table.paintCard(g, x, y, cardValue(i), (selected && (i == (count - 1))));
					}
					if (i == hiddenCount) {
						y += 11;
					} else {
						y += spc;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public final void paintFrame(Graphics g) {
		if (!animating) {
			int xx = baseX - 1,
				yy = baseY - 1;

			switch (kind) {
			case 0:
				break;
			case 2:
				{
					if (fanCount > 0) {
						xx += ((fanCount - 1) * 10);
					}
				}
				break;
			case 3:
				{
					int numVisible = count - hiddenCount;
					// Adds the same offsets as paint: 2 per hidden card, then 11 for the first
					// face-up card and spc for each further one; hidden 2, visible 3 and spc 11
					// give yy = baseY + 25.
					yy += (hiddenCount << 1);

					int spc = computeSpacing();

					if (numVisible > 1) {
						yy += (11 + ((numVisible - 2) * spc));
					}
				}
				break;
			default:
				break;
			}

			g.drawRect(xx, yy, 21, 23);
		}
	}

	public final void setAnimFrom(int card) {
		// -1 selects the top card.
		if (card == -1) {
			card = count - 1;
		}

		int y = 0;
		int i = hiddenCount,
			spc = 0;

		switch (kind) {
		case 0:
			animFromX = baseX;
			animFromY = baseY;
			break;
		case 2:
			animFromX = baseX + ((fanCount - 1) * 10);
			animFromY = baseY;
			break;
		case 3:
			y = 0;
			animFromX = baseX;
			animFromY = baseY + (hiddenCount << 1);
			spc = computeSpacing();
			// Walks the same cascade spacing as paint, up to the given card, to find its y.
			for (i=hiddenCount; i<count; ++i) {
				if (i == card) {
					break;
				}
				if (i == hiddenCount) {
					y += 11;
				} else {
					y += spc;
				}
			}
			animFromY += y;
			break;
		default:
			break;
		}
	}

	public static final void newGame() {
		// Pass 0 fills 0 to 51 in order; the next two passes swap each position with a random one.
		for (int pass=0; pass<3; ++pass) {
			for (int i=0; i<deck.length; ++i) {
				int tmp;
				int randi;
				if (pass == 0) {
					deck[i] = i;
				} else {
					randi = table.randomRange(0, deck.length);
					tmp = deck[i];
					deck[i] = deck[randi];
					deck[randi] = tmp;
				}
			}
		}

		// make sure the cards at these deal positions rank below the given value
		swapSmallRank(20, 12);
		swapSmallRank(26, 11);
		swapSmallRank(27, 12);
	
		// Restarts dealing so that the following reset calls take cards from the start.
		dealIndex = 0;
		fanCount = 0;
	}

	public static final void swapSmallRank(int firstIndex, int targetRank) {
		int card = 0;
		// Only if this card's rank is at or above targetRank is it swapped with the first later
		// card of lower rank; if there is none, the deck is unchanged.
		if ((deck[firstIndex] % 13) >= targetRank) {
			for (int i=firstIndex+1; i<deck.length; ++i) {
				card = deck[i];
				if ((card % 13) < targetRank) {
					deck[i] = deck[firstIndex];
					deck[firstIndex] = card;
					break;
				}
			}
		}
	}
}
