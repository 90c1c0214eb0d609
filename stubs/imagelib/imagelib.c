/*
 * Stand-in for the vendor's native Imagelib, which can't be had here. It offers the same calls,
 * and computes simple results from its input so that the worker and the analysis jobs run for
 * real; it is no copy of the vendor's algorithms.
 *
 * Images and masks are RGBA, 4 bytes a pixel, row by row. A mask is opaque where it marks and
 * transparent elsewhere. The naevus is every pixel whose luminance lies MARGIN below the image's
 * mean. Without such a pixel every call returns NO_NAEVUS; 0 means success.
 *
 * pig_net, globules and streaks have no detector in the stand-in and stay false.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MARGIN 40.0
#define MM_PER_PIXEL 0.05 /* the stand-in's fixed calibration */
#define NO_NAEVUS 1

typedef struct {
	double area, max_diameter, scale;
} Analysis_basic;

typedef struct {
	int a, b, c, d;
	float total;
	int red, black, white, light_brown, dark_brown, blue_gray;
	int pig_net, dots, globules, streaks;
	int homogeneous_area;
} Abcd_score;

typedef struct {
	double angle, tx, ty, scale;
} Affine_transform;

enum { RED, BLACK, WHITE, LIGHT_BROWN, DARK_BROWN, BLUE_GRAY, COLORS };

static const unsigned char PAINT[COLORS][3] = {
	{200, 30, 30}, {20, 20, 20}, {240, 240, 240}, {190, 140, 90}, {100, 60, 30}, {110, 130, 160}
};
static const unsigned char WHITE_PAINT[3] = {255, 255, 255};

const char *build_number(void)
{
	return "imagelib stand-in 1.0";
}

static double luminance(const unsigned char *p)
{
	return 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
}

static int color_class(const unsigned char *p)
{
	int r = p[0], g = p[1], b = p[2];
	double l = luminance(p);

	if (l < 40) return BLACK;
	if (l > 200) return WHITE;
	if (b > r) return BLUE_GRAY;
	if (r > 120 && r > 2 * g && r > 2 * b) return RED;
	return l >= 100 ? LIGHT_BROWN : DARK_BROWN;
}

/* Returns the naevus as a mask of 0 and 1 a pixel (NULL when there is none) and its pixel count. */
static unsigned char *find_naevus(const unsigned char *image, int width, int height, long *count)
{
	long n = (long) width * height, i;
	double mean = 0;
	unsigned char *mask;

	*count = 0;
	if (n <= 0 || (mask = malloc(n)) == NULL) return NULL;
	for (i = 0; i < n; i++) mean += luminance(image + 4 * i);
	mean /= n;
	for (i = 0; i < n; i++) {
		mask[i] = luminance(image + 4 * i) < mean - MARGIN;
		*count += mask[i];
	}
	if (*count == 0) {
		free(mask);
		return NULL;
	}
	return mask;
}

static int inside(const unsigned char *mask, int width, int height, long x, long y)
{
	return x >= 0 && y >= 0 && x < width && y < height && mask[y * width + x];
}

/* A naevus pixel with a 4-neighbour outside the naevus. */
static int is_edge(const unsigned char *mask, int width, int height, long i)
{
	long x = i % width, y = i / width;

	return mask[i] && !(inside(mask, width, height, x - 1, y) && inside(mask, width, height, x + 1, y)
		&& inside(mask, width, height, x, y - 1) && inside(mask, width, height, x, y + 1));
}

static void paint(unsigned char *out, long i, const unsigned char *rgb)
{
	memcpy(out + 4 * i, rgb, 3);
	out[4 * i + 3] = 255;
}

static void segment(const unsigned char *mask, int width, int height, unsigned char *edge_mask)
{
	long n = (long) width * height, i;

	memset(edge_mask, 0, 4 * n);
	for (i = 0; i < n; i++) {
		if (is_edge(mask, width, height, i)) paint(edge_mask, i, WHITE_PAINT);
	}
}

static void basic_analysis(const unsigned char *mask, long count, int width, int height, Analysis_basic *out)
{
	long n = (long) width * height, edges = 0, i, j;
	long *edge = malloc(sizeof(long) * n);
	double max = 0;

	for (i = 0; edge != NULL && i < n; i++) {
		if (is_edge(mask, width, height, i)) edge[edges++] = i;
	}
	for (i = 0; i < edges; i++) {
		for (j = i + 1; j < edges; j++) {
			double dx = edge[i] % width - edge[j] % width, dy = edge[i] / width - edge[j] / width;
			if (dx * dx + dy * dy > max) max = dx * dx + dy * dy;
		}
	}
	free(edge);
	out->scale = MM_PER_PIXEL;
	out->area = count * MM_PER_PIXEL * MM_PER_PIXEL;
	out->max_diameter = sqrt(max) * MM_PER_PIXEL;
}

/* Counts the 4-connected regions of the naevus. */
static long regions(const unsigned char *mask, int width, int height)
{
	long n = (long) width * height, i, found = 0, top;
	long *stack = malloc(sizeof(long) * n);
	unsigned char *seen = calloc(n, 1);

	for (i = 0; stack != NULL && seen != NULL && i < n; i++) {
		if (!mask[i] || seen[i]) continue;
		found++;
		seen[i] = 1;
		stack[0] = i;
		top = 1;
		while (top > 0) {
			long p = stack[--top], x = p % width, y = p / width, k;
			long next[4][2] = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
			for (k = 0; k < 4; k++) {
				long q = next[k][1] * width + next[k][0];
				if (inside(mask, width, height, next[k][0], next[k][1]) && !seen[q]) {
					seen[q] = 1;
					stack[top++] = q;
				}
			}
		}
	}
	free(stack);
	free(seen);
	return found;
}

/* Whether more than a tenth of the naevus has no mirror image across the axis x = cx (or y = cy). */
static int asymmetric(const unsigned char *mask, long count, int width, int height, double cx, double cy, int vertical)
{
	long n = (long) width * height, i, misses = 0;

	for (i = 0; i < n; i++) {
		long x = i % width, y = i / width;
		if (!mask[i]) continue;
		if (vertical) x = lround(2 * cx - x);
		else y = lround(2 * cy - y);
		misses += !inside(mask, width, height, x, y);
	}
	return misses * 10 > count;
}

static void abcd_score(const unsigned char *image, const unsigned char *mask, long count, int width, int height,
	unsigned char *abcd_mask, unsigned char *color_mask, Abcd_score *out)
{
	long n = (long) width * height, i, edges = 0, per_color[COLORS] = {0};
	double cx = 0, cy = 0, compactness;
	int present[COLORS], c;

	memset(abcd_mask, 0, 4 * n);
	memset(color_mask, 0, 4 * n);
	for (i = 0; i < n; i++) {
		if (!mask[i]) continue;
		c = color_class(image + 4 * i);
		per_color[c]++;
		paint(color_mask, i, PAINT[c]);
		paint(abcd_mask, i, WHITE_PAINT);
		cx += i % width;
		cy += i / width;
		edges += is_edge(mask, width, height, i);
	}
	cx /= count;
	cy /= count;

	out->c = 0;
	for (c = 0; c < COLORS; c++) {
		present[c] = per_color[c] * 20 >= count; /* at least 5 % of the naevus */
		out->c += present[c];
	}
	out->red = present[RED];
	out->black = present[BLACK];
	out->white = present[WHITE];
	out->light_brown = present[LIGHT_BROWN];
	out->dark_brown = present[DARK_BROWN];
	out->blue_gray = present[BLUE_GRAY];

	out->a = asymmetric(mask, count, width, height, cx, cy, 1) + asymmetric(mask, count, width, height, cx, cy, 0);
	/* 1 for a disc's edge pixels and below, growing as the border frays */
	compactness = (double) edges * edges / (4 * M_PI * count);
	out->b = compactness <= 1 ? 0 : compactness >= 3 ? 8 : (int) ((compactness - 1) * 4);

	out->pig_net = 0;
	out->globules = 0;
	out->streaks = 0;
	out->dots = regions(mask, width, height) > 1;
	out->homogeneous_area = out->c == 1;
	out->d = out->pig_net + out->dots + out->globules + out->streaks + out->homogeneous_area;

	out->total = (float) (1.3 * out->a + 0.1 * out->b + 0.5 * out->c + 0.5 * out->d);
}

int dermaSegmentNaevus(const unsigned char *image, unsigned char *edge_mask, int width, int height)
{
	long count;
	unsigned char *mask = find_naevus(image, width, height, &count);

	if (mask == NULL) return NO_NAEVUS;
	segment(mask, width, height, edge_mask);
	free(mask);
	return 0;
}

int dermaGetBasicAnalysis(const unsigned char *image, unsigned char *edge_mask, int width, int height, Analysis_basic *out_analysis)
{
	long count;
	unsigned char *mask = find_naevus(image, width, height, &count);

	if (mask == NULL) return NO_NAEVUS;
	segment(mask, width, height, edge_mask);
	basic_analysis(mask, count, width, height, out_analysis);
	free(mask);
	return 0;
}

int dermaGetAbcdScore(const unsigned char *image, unsigned char *abcd_mask, unsigned char *color_mask, int width, int height,
	Abcd_score *out_score)
{
	long count;
	unsigned char *mask = find_naevus(image, width, height, &count);

	if (mask == NULL) return NO_NAEVUS;
	abcd_score(image, mask, count, width, height, abcd_mask, color_mask, out_score);
	free(mask);
	return 0;
}

int dermaGetFullAnalysis(const unsigned char *image, unsigned char *edge_mask, unsigned char *abcd_mask, unsigned char *color_mask,
	int width, int height, Analysis_basic *out_analysis, Abcd_score *out_score)
{
	long count;
	unsigned char *mask = find_naevus(image, width, height, &count);

	if (mask == NULL) return NO_NAEVUS;
	segment(mask, width, height, edge_mask);
	basic_analysis(mask, count, width, height, out_analysis);
	abcd_score(image, mask, count, width, height, abcd_mask, color_mask, out_score);
	free(mask);
	return 0;
}

/* Centroid and principal-axis orientation (degrees, from the second moments) of the naevus. */
static void moments(const unsigned char *mask, int width, int height, double *cx, double *cy, double *orientation)
{
	long n = (long) width * height, i, count = 0;
	double mu20 = 0, mu02 = 0, mu11 = 0;

	*cx = *cy = 0;
	for (i = 0; i < n; i++) {
		if (!mask[i]) continue;
		count++;
		*cx += i % width;
		*cy += i / width;
	}
	*cx /= count;
	*cy /= count;
	for (i = 0; i < n; i++) {
		double dx = i % width - *cx, dy = i / width - *cy;
		if (!mask[i]) continue;
		mu20 += dx * dx;
		mu02 += dy * dy;
		mu11 += dx * dy;
	}
	*orientation = 0.5 * atan2(2 * mu11, mu20 - mu02) * 180 / M_PI;
}

int dermaAlignNaevi(const unsigned char *image1, int width1, int height1, const unsigned char *image2, int width2, int height2,
	Affine_transform *out_transform)
{
	long count1, count2;
	double cx1, cy1, o1, cx2, cy2, o2;
	unsigned char *mask1 = find_naevus(image1, width1, height1, &count1);
	unsigned char *mask2 = find_naevus(image2, width2, height2, &count2);
	int result = NO_NAEVUS;

	if (mask1 != NULL && mask2 != NULL) {
		moments(mask1, width1, height1, &cx1, &cy1, &o1);
		moments(mask2, width2, height2, &cx2, &cy2, &o2);
		out_transform->tx = cx2 - cx1;
		out_transform->ty = cy2 - cy1;
		out_transform->scale = sqrt((double) count2 / count1);
		out_transform->angle = o2 - o1;
		result = 0;
	}
	free(mask1);
	free(mask2);
	return result;
}
