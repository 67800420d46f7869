/* Memory map of the sample program: flash at 0, RAM at 0x20000000 (data is loaded in place). */
MEMORY
{
	FLASH (rx) : ORIGIN = 0x00000000, LENGTH = 256K
	RAM (rwx) : ORIGIN = 0x20000000, LENGTH = 64K
}
ENTRY(Reset_Handler)
SECTIONS
{
	.text : { KEEP(*(.vectors)) *(.text*) *(.rodata*) } > FLASH
	.data : { *(.data*) *(.bss*) *(COMMON) } > RAM
	_stack_top = ORIGIN(RAM) + LENGTH(RAM);
}
