/* Sample Cortex-M program for runs and tests of the PrideFen plug-in on the stand-in GDB server. */
#include <stdint.h>

enum color { RED, GREEN = 5, BLUE };

volatile uint32_t counter;
volatile int8_t s8 = -8;
volatile uint8_t u8 = 200;
volatile int16_t s16 = -1600;
volatile uint16_t u16 = 60000;
volatile int32_t s32 = -320000;
volatile uint32_t u32 = 4000000000u;
volatile int64_t s64 = -6400000000LL;
volatile uint64_t u64 = 18000000000000000000ULL;
volatile float f32 = 1.5f;
volatile double f64 = -2.25;
volatile enum color shade = BLUE;
volatile enum color tint = GREEN;
volatile uint32_t *volatile pointer = &counter;

int main(void)
{
	for (;;) {
		counter++;
	}
}

extern uint32_t _stack_top;

void Reset_Handler(void)
{
	main();
}

__attribute__((section(".vectors"), used)) const void *vectors[] = { &_stack_top, Reset_Handler };
